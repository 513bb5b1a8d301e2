/*
 * Colour picker that sends a colour code to the owner in two passes, text colour first and
 * background colour second, with a "#" box that leaves at any point. A 4x4 palette grid sits under
 * a header bar that holds the pass label and the "#" box. The constructor lays all of this out
 * once from the screen size and font. Keys and taps set selectedIndex (column + 4 * row for cells,
 * 16 for "#"), and confirmSelection turns it into a code and either returns to the owner's return
 * screen or starts the background pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ColorPickerCanvas
extends Canvas {
    private final AppController owner;
    private int width;
    private int height;
    private int selectedIndex;
    /**
     * Read only by pointerPressed, which first sets it to the selection before the tap, so a
     * second tap on the same cell confirms it.
     */
    private int previousIndex;
    private boolean textMode;
    /**
     * Palette index of the selection marker's colour: 0 or 1 from the colour scheme, then the
     * chosen text colour during the background pass.
     */
    private int defaultIndex;
    private int padding;
    /**
     * The larger of the width of "00" and the font height, so a square of this side fits two
     * digits.
     */
    private int cellHeight;
    private int gridWidth;
    private int gridHeight;
    private int originX;
    private int originY;
    private int hashX;
    private int hashY;
    private int hashSize;

    public ColorPickerCanvas(AppController owner, int screenWidth, int screenHeight) {
        this.selectedIndex = 0;
        this.previousIndex = 0;
        this.textMode = true;
        this.owner = owner;
        this.padding = 1;
        this.height = screenHeight;
        this.width = screenWidth;
        this.originY = (this.height - this.gridHeight) / 2;
        this.originX = (this.width - this.gridWidth) / 2;
        this.defaultIndex = Config.colorScheme == mircpro.defaultColorScheme ? 0 : 1;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Config.fontSize);
        if (font.stringWidth("00") > font.getHeight()) {
            this.cellHeight = font.stringWidth("00");
        } else {
            this.cellHeight = font.getHeight();
        }
        this.height -= this.cellHeight;
        // The grid area is square: its side is the reduced height in landscape and the width in
        // portrait. Example: 240x320 with cellHeight 16 gives height 304, a 240x240 grid, originX
        // 0 and originY 32.
        if (screenWidth > screenHeight) {
            this.gridWidth = this.gridHeight = this.height;
        } else {
            this.gridHeight = screenWidth;
            this.gridWidth = screenWidth;
        }
        this.originX = (screenWidth - this.gridWidth) / 2;
        this.originY = (this.height - this.gridHeight) / 2;
        // With padding 1 the "#" box sits cellHeight + 2 px left of the grid's right edge and 4 px
        // down, inside the header bar; in the example hashX is 222, hashY 36 and the size 14.
        this.hashX = this.originX + this.gridWidth - this.padding - (this.cellHeight + this.padding);
        this.hashY = this.originY + this.padding + 2 * this.padding + this.padding;
        this.hashSize = this.cellHeight - 2;
        if (Config.fullScreen && Palette.canFullScreen()) {
            this.setFullScreenMode(true);
        }
    }

    public final void paint(Graphics g) {
        g.setFont(AppController.getHost(this.owner).font);
        g.setColor(212, 208, 200);
        g.drawLine(this.originX, this.originY, this.originX + this.gridWidth, this.originY);
        g.setColor(128, 128, 128);
        g.drawLine(this.originX + this.gridWidth, this.originY, this.originX + this.gridWidth, this.originY + this.gridHeight);
        g.setColor(212, 208, 200);
        g.drawLine(this.originX, this.originY, this.originX, this.originY + this.gridHeight);
        g.setColor(128, 128, 128);
        g.drawLine(this.originX, this.originY + this.gridHeight, this.originX + this.gridWidth, this.originY + this.gridHeight);
        g.setColor(11, 37, 107);
        g.fillRect(this.originX + this.padding, this.originY + this.padding, this.gridWidth - 2 * this.padding, this.cellHeight + 4 * this.padding);
        g.setColor(255, 255, 255);
        g.drawString(this.textMode ? "Text" : "Fon", this.originX + this.padding + 2 * this.padding, this.originY + this.padding + 2 * this.padding, Graphics.TOP | Graphics.LEFT);
        g.setColor(212, 208, 200);
        g.fillRect(this.hashX, this.hashY, this.hashSize, this.hashSize);
        g.setColor(this.selectedIndex == 16 ? 255 : 0, 0, 0);
        g.drawString(" # ", this.hashX, this.hashY, Graphics.TOP | Graphics.LEFT);
        // Square cells a quarter of the inner width, with the first row 3 px below the "#" box; in
        // the example cellWidth is 59 and the rows start at y 53.
        int cellWidth = (this.gridWidth - 2 * this.padding) / 4;
        for (int x = 0; x < 4; ++x) {
            for (int y = 0; y < 4; ++y) {
                int px = this.originX + 2 * this.padding + cellWidth * x;
                int py = this.hashY + this.hashSize + 3 * this.padding + cellWidth * y;
                g.setColor(Palette.getColor(x + (y << 2)));
                g.fillRect(px, py, cellWidth, cellWidth);
                if (x + (y << 2) != this.selectedIndex) continue;
                // The marker takes defaultIndex's colour, but when that is the selected cell it
                // uses palette 1, or 0 when the cell is 1, so it never matches the cell's own
                // index.
                g.setColor(Palette.getColor(this.selectedIndex == this.defaultIndex ? (this.selectedIndex == 1 ? 0 : 1) : this.defaultIndex));
                g.fillRoundRect(px + cellWidth / 4, py + cellWidth / 4, cellWidth / 2, cellWidth / 2, cellWidth / 2, cellWidth / 2);
            }
        }
    }

    private void confirmSelection() {
        // Index 16 is the "#" cell, which leaves the picker without adding a colour
        if (this.selectedIndex == 16) {
            this.previousIndex = 0;
            this.selectedIndex = 0;
            this.textMode = true;
            AppController.getHost(this.owner).show(AppController.getReturnScreen(this.owner));
            return;
        }
        // The text pass sends "%c%" and the background pass ",", each followed by the index padded
        // to two digits: text 4 then background 12 send "%c%04" and ",12".
        AppController.setColorCode(this.owner, (this.textMode ? "%c%" : ",") + (this.selectedIndex < 10 ? "0" : "") + this.selectedIndex);
        this.textMode = !this.textMode;
        if (this.textMode) {
            AppController.getHost(this.owner).show(AppController.getReturnScreen(this.owner));
        } else {
            // Starting the background pass: the marker takes the text colour, and the selection
            // jumps to "#" so that one confirm skips the background.
            this.defaultIndex = this.selectedIndex;
            this.previousIndex = 16;
            this.selectedIndex = 16;
            this.repaint();
        }
    }

    protected final void keyPressed(int key) {
        this.previousIndex = this.selectedIndex;
        if (key != KEY_NUM2 && this.getGameAction(key) != UP) {
            if (key != KEY_NUM8 && this.getGameAction(key) != DOWN) {
                if (key != KEY_NUM4 && this.getGameAction(key) != LEFT) {
                    if (key != KEY_NUM6 && this.getGameAction(key) != RIGHT) {
                        if (key == KEY_NUM5 || this.getGameAction(key) == FIRE) {
                            this.confirmSelection();
                            return;
                        }
                        if (key == KEY_POUND || key == KEY_STAR) {
                            this.selectedIndex = 16;
                            this.confirmSelection();
                            return;
                        }
                    } else {
                        ++this.selectedIndex;
                    }
                } else {
                    --this.selectedIndex;
                }
            } else {
                // Down adds 4 and folds overflow back by 15: 13 becomes 2, 15 wraps to 0, and "#"
                // (16) gives 5.
                this.selectedIndex = this.selectedIndex == 15 ? 0 : this.selectedIndex + 4;
                if (this.selectedIndex > 15) {
                    this.selectedIndex -= 15;
                }
            }
        } else {
            // Up subtracts 4 and adds 15 on underflow: 2 becomes 13, 0 wraps to 15, and "#" gives
            // 12.
            this.selectedIndex = this.selectedIndex == 0 ? 15 : this.selectedIndex - 4;
            if (this.selectedIndex < 0) {
                this.selectedIndex += 15;
            }
        }
        // Left and right wrap between 0 and 15; from "#", right gives 0 and left gives 15.
        // Unhandled keys fall through to a repaint only.
        if (this.selectedIndex < 0) {
            this.selectedIndex = 15;
        }
        if (this.selectedIndex > 15) {
            this.selectedIndex = 0;
        }
        this.repaint();
    }

    protected final void pointerPressed(int x, int y) {
        int selection = -1;
        int cellWidth = (this.gridWidth - 2 * this.padding) / 4;
        // Edges are inclusive, so a tap on a shared edge goes to the first match: the "#" box
        // first, then the cells with columns outer and rows inner. Setting both counters to 4 ends
        // the scan.
        if (x >= this.hashX && x <= this.hashX + this.hashSize && y >= this.hashY && y <= this.hashY + this.hashSize) {
            selection = 16;
        } else {
            for (int px = 0; px < 4; ++px) {
                for (int py = 0; py < 4; ++py) {
                    int cellX = this.originX + 2 * this.padding + cellWidth * px;
                    int cellY = this.hashY + this.hashSize + 3 * this.padding + cellWidth * py;
                    if (x < cellX || x > cellX + cellWidth || y < cellY || y > cellY + cellWidth) continue;
                    selection = px + (py << 2);
                    py = 4;
                    px = 4;
                }
            }
        }
        if (selection >= 0) {
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = selection;
            // A tap on the cell or box that is already selected confirms it; a first tap only
            // selects and repaints.
            if (this.previousIndex == this.selectedIndex) {
                this.confirmSelection();
                return;
            }
            this.repaint();
        }
    }
}
