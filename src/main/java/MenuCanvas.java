/*
 * Animated main menu of five rows, where a row's index selects the midlet's connect, settings,
 * profile, about or exit command. Rows start off-screen to the right, and each is slid left by its
 * own timer task through the static accessors at the end of the class. paint draws from whatever
 * positions the tasks have reached. The first paint starts the staggered tasks, and keyPressed
 * moves a highlight outline between rows or dispatches the selected row's command.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    private Image background;
    private int screenWidth;
    private int screenHeight;
    private int fontHeight;
    private mircpro midlet;
    private Display display;
    private Font font;
    private Timer timer;
    /**
     * Each row has its own task, and each task is scheduled once, from the first paint.
     */
    private ScrollRepaintTask row0Task;
    private PulseTask row1Task;
    private ScrollTask row2Task;
    private ScrollTask3 row3Task;
    private ScrollTask2 row4Task;
    private String[] items;
    /**
     * Centre x of each row's label and the anchor of its outline, moved by the timer tasks through
     * the static accessors.
     */
    private int itemX0;
    private int itemX1;
    private int itemX2;
    private int itemX3;
    private int itemX4;
    /**
     * Top y of row 0; row n sits itemSpacing * n lower.
     */
    private int menuTop;
    private int halfWidth;
    private int rowHeight;
    private int itemSpacing;
    private int selectedIndex;
    /**
     * Kept at 5 * selectedIndex, the extra rightward shift of the selected row's outline.
     */
    private int selectionOffset;
    /**
     * Whatever the display showed when this canvas was built; the star key returns to it.
     */
    private Displayable savedDisplayable;
    /**
     * Set once the tasks are scheduled, so later paints skip that step; a TimerTask can be
     * scheduled only once, and a second schedule would throw.
     */
    private int started;

    public MenuCanvas(mircpro midlet) {
        this.background = null;
        this.started = 0;
        this.row0Task = new ScrollRepaintTask(this);
        this.row1Task = new PulseTask(this);
        this.row2Task = new ScrollTask(this);
        this.row3Task = new ScrollTask3(this);
        this.row4Task = new ScrollTask2(this);
        this.items = new String[]{"Подключиться", "Настройки", "Профиль", "Об IRC", "Выход"};
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.savedDisplayable = this.display.getCurrent();
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Config.fontSize);
        this.fontHeight = this.font.getHeight();
        // Rows are 1.5 font heights apart and each outline is 4/3 of a font height tall, which
        // leaves a gap between rows.
        this.itemSpacing = this.fontHeight + this.fontHeight / 2;
        this.halfWidth = this.screenWidth / 2;
        this.rowHeight = this.fontHeight + this.fontHeight / 3;
        // Each row starts a quarter screen width past the right edge and comes to rest a quarter
        // width left of it. Example: width 240 gives halfWidth 120, a start at 300 and a rest at
        // 180, reached after 12 steps of 10 px.
        this.itemX0 = this.screenWidth + this.halfWidth / 2;
        this.itemX1 = this.screenWidth + this.halfWidth / 2;
        this.itemX2 = this.screenWidth + this.halfWidth / 2;
        this.itemX3 = this.screenWidth + this.halfWidth / 2;
        this.itemX4 = this.screenWidth + this.halfWidth / 2;
        // Example: height 320 and font height 16 give rowHeight 21, itemSpacing 24 and menuTop 61,
        // so the rows start at y 61, 85, 109, 133 and 157.
        this.menuTop = 2 + (this.screenHeight / 4 - this.rowHeight);
        this.selectedIndex = 0;
    }

    protected final void paint(Graphics g) {
        try {
            // The background is loaded and scaled again on every paint, timer-driven repaints
            // included. If loading fails, the previous image is drawn, and none before the first
            // success.
            this.background = AppController.scaleImage(Image.createImage("/images/menu.jpg"), this.screenWidth, this.screenHeight);
        }
        catch(IOException e) {
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.background != null) g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(61, 61, 61);
        // Each row is an outline open on the left-to-right side: a top line from a quarter width
        // left of the label centre to a half width right of it, a slanted left edge 5 px wide, and
        // a bottom line. Row n's left edge is 5n px further right, giving a stepped column, and at
        // rest the lines run past the right screen edge.
        g.drawLine(this.itemX0 - this.halfWidth / 2, this.menuTop + 0, this.itemX0 + this.halfWidth, this.menuTop + 0);
        g.drawLine(this.itemX0 - this.halfWidth / 2, this.menuTop + 0, this.itemX0 - this.halfWidth / 2 + 5, this.menuTop + 0 + this.rowHeight);
        g.drawLine(this.itemX0 - this.halfWidth / 2 + 5, this.menuTop + 0 + this.rowHeight, this.itemX0 + this.halfWidth, this.menuTop + 0 + this.rowHeight);
        g.setColor(155, 155, 155);
        g.drawString(this.items[0], this.itemX0, this.menuTop + 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(61, 61, 61);
        g.drawLine(this.itemX1 - this.halfWidth / 2 + 5, this.menuTop + this.itemSpacing, this.itemX1 + this.halfWidth, this.menuTop + this.itemSpacing);
        g.drawLine(this.itemX1 - this.halfWidth / 2 + 5, this.menuTop + this.itemSpacing, this.itemX1 - this.halfWidth / 2 + 10, this.menuTop + this.itemSpacing + this.rowHeight);
        g.drawLine(this.itemX1 - this.halfWidth / 2 + 10, this.menuTop + this.itemSpacing + this.rowHeight, this.itemX1 + this.halfWidth, this.menuTop + this.itemSpacing + this.rowHeight);
        g.setColor(155, 155, 155);
        g.drawString(this.items[1], this.itemX1, this.menuTop + this.itemSpacing, Graphics.TOP | Graphics.HCENTER);
        g.setColor(61, 61, 61);
        g.drawLine(this.itemX2 - this.halfWidth / 2 + 10, this.menuTop + (this.itemSpacing << 1), this.itemX2 + this.halfWidth, this.menuTop + (this.itemSpacing << 1));
        g.drawLine(this.itemX2 - this.halfWidth / 2 + 10, this.menuTop + (this.itemSpacing << 1), this.itemX2 - this.halfWidth / 2 + 15, this.menuTop + (this.itemSpacing << 1) + this.rowHeight);
        g.drawLine(this.itemX2 - this.halfWidth / 2 + 15, this.menuTop + (this.itemSpacing << 1) + this.rowHeight, this.itemX2 + this.halfWidth, this.menuTop + (this.itemSpacing << 1) + this.rowHeight);
        g.setColor(155, 155, 155);
        g.drawString(this.items[2], this.itemX2, this.menuTop + (this.itemSpacing << 1), Graphics.TOP | Graphics.HCENTER);
        g.setColor(61, 61, 61);
        g.drawLine(this.itemX3 - this.halfWidth / 2 + 15, this.menuTop + this.itemSpacing * 3, this.itemX3 + this.halfWidth, this.menuTop + this.itemSpacing * 3);
        g.drawLine(this.itemX3 - this.halfWidth / 2 + 15, this.menuTop + this.itemSpacing * 3, this.itemX3 - this.halfWidth / 2 + 20, this.menuTop + this.itemSpacing * 3 + this.rowHeight);
        g.drawLine(this.itemX3 - this.halfWidth / 2 + 20, this.menuTop + this.itemSpacing * 3 + this.rowHeight, this.itemX3 + this.halfWidth, this.menuTop + this.itemSpacing * 3 + this.rowHeight);
        g.setColor(155, 155, 155);
        g.drawString(this.items[3], this.itemX3, this.menuTop + this.itemSpacing * 3, Graphics.TOP | Graphics.HCENTER);
        g.setColor(61, 61, 61);
        g.drawLine(this.itemX4 - this.halfWidth / 2 + 20, this.menuTop + (this.itemSpacing << 2), this.itemX4 + this.halfWidth, this.menuTop + (this.itemSpacing << 2));
        g.drawLine(this.itemX4 - this.halfWidth / 2 + 20, this.menuTop + (this.itemSpacing << 2), this.itemX4 - this.halfWidth / 2 + 25, this.menuTop + (this.itemSpacing << 2) + this.rowHeight);
        g.drawLine(this.itemX4 - this.halfWidth / 2 + 25, this.menuTop + (this.itemSpacing << 2) + this.rowHeight, this.itemX4 + this.halfWidth, this.menuTop + (this.itemSpacing << 2) + this.rowHeight);
        g.setColor(155, 155, 155);
        g.drawString(this.items[4], this.itemX4, this.menuTop + (this.itemSpacing << 2), Graphics.TOP | Graphics.HCENTER);
        // The highlight is row 0's shape moved down to the selected row and right by
        // selectionOffset. Because it is anchored on itemX0, it lines up with a row only once both
        // have reached the same x.
        g.setColor(38, 121, 235);
        g.drawLine(this.itemX0 - this.halfWidth / 2 + this.selectionOffset, this.menuTop + this.itemSpacing * this.selectedIndex, this.itemX0 + this.halfWidth, this.menuTop + this.itemSpacing * this.selectedIndex);
        g.drawLine(this.itemX0 - this.halfWidth / 2 + this.selectionOffset, this.menuTop + this.itemSpacing * this.selectedIndex, this.itemX0 - this.halfWidth / 2 + 5 + this.selectionOffset, this.menuTop + this.itemSpacing * this.selectedIndex + this.rowHeight);
        g.drawLine(this.itemX0 - this.halfWidth / 2 + 5 + this.selectionOffset, this.menuTop + this.itemSpacing * this.selectedIndex + this.rowHeight, this.itemX0 + this.halfWidth, this.menuTop + this.itemSpacing * this.selectedIndex + this.rowHeight);
        // The slide-in animation tasks are started once, on the first paint
        if(started == 0) { 
            // Start delays are 1, 100, 200, 300 and 400 ms, each task then repeating every 10 ms;
            // all five run on this timer's single thread.
            this.timer = new Timer();
            this.timer.schedule(this.row0Task, 1L, 10L);
            this.timer.schedule(this.row1Task, 100L, 10L);
            this.timer.schedule(this.row2Task, 200L, 10L);
            this.timer.schedule(this.row3Task, 300L, 10L);
            this.timer.schedule(this.row4Task, 400L, 10L);
            started = 1; 
        }
    }

    public final void keyPressed(int keyCode) {
        // Key codes are matched raw, not through game actions.
        switch(keyCode) {
        // Hands the selected row's command to the midlet's commandAction with a null displayable,
        // then repaints.
        case -5: {
            if(this.selectedIndex == 0) {
                this.midlet.commandAction(this.midlet.connectCommand, null);
            }
            if(this.selectedIndex == 1) {
                this.midlet.commandAction(this.midlet.settingsCommand, null);
            }
            if(this.selectedIndex == 2) {
                this.midlet.commandAction(this.midlet.profileCommand, null);
            }
            if(this.selectedIndex == 3) {
                this.midlet.commandAction(this.midlet.aboutCommand, null);
            }
            if(this.selectedIndex == 4) {
                this.midlet.commandAction(this.midlet.exitCommand, null);
            }
            break;
        }
        // Leaves the menu for savedDisplayable; the selection stays where it is.
        case KEY_STAR: {
            this.display.setCurrent(this.savedDisplayable);
            return;
        }
        // Moves the highlight one row down and 5 px right; on the last row the key is ignored
        // without a repaint.
        case -2: {
            if(this.selectedIndex >= this.items.length - 1) {
                return;
            }
            ++this.selectedIndex;
            this.selectionOffset += 5;
            break;
        }
        // Moves the highlight one row up and 5 px left; on row 0 the key is ignored.
        case -1: {
            if(this.selectedIndex > 0) {
                --this.selectedIndex;
                this.selectionOffset -= 5;
                break;
            }
            return;
        }
        default: {
        	return;
        }
        }
        this.repaint();
    }

    /**
     * Static accessors for the timer tasks, which run on the timer's thread while paint reads the
     * same fields; each setter returns the value it stored.
     */
    static int getItemX0(MenuCanvas menu) {
        return menu.itemX0;
    }

    static int getScreenWidth(MenuCanvas menu) {
        return menu.screenWidth;
    }

    static int getHalfWidth(MenuCanvas menu) {
        return menu.halfWidth;
    }

    static int setItemX0(MenuCanvas menu, int x) {
        menu.itemX0 = x;
        return x;
    }

    static int getItemX4(MenuCanvas menu) {
        return menu.itemX4;
    }

    static int getItemX1(MenuCanvas menu) {
        return menu.itemX1;
    }

    static int setItemX1(MenuCanvas menu, int x) {
        menu.itemX1 = x;
        return x;
    }

    static int getItemX2(MenuCanvas menu) {
        return menu.itemX2;
    }

    static int setItemX2(MenuCanvas menu, int x) {
        menu.itemX2 = x;
        return x;
    }

    static int getItemX3(MenuCanvas menu) {
        return menu.itemX3;
    }

    static int setItemX3(MenuCanvas menu, int x) {
        menu.itemX3 = x;
        return x;
    }

    static int setItemX4(MenuCanvas menu, int x) {
        menu.itemX4 = x;
        return x;
    }
}
