/*
 * Keeps a fixed-size ring of display rows, word-wraps incoming styled text into it, and paints a
 * scrollable window over it with a selected message. appendWrapped splits segments into rows no
 * wider than width-5 pixels and hands each to addLines. The navigation methods move topLine and
 * the inclusive selStart..selEnd range over logical row indices, where row i lives at lines[(i +
 * head + freeSlots) % capacity]. A row whose first segment text begins with '\r' opens a new
 * message, and navigation widens the selection to a message's rows. paint and getText read the
 * same style char: low four bits foreground, next four background, higher bits font style.
 */
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable, word-wrapped text buffer with a selectable line range.
 */
public class TextPager {
  /**
   * Supplies lineHeight, font and columns for row math and drawing.
   */
  private LayoutConfig config;
  /**
   * capacity - freeSlots is the number of stored rows; head is the next slot addLines writes.
   */
  private int visibleLines, capacity, freeSlots, head, height, width;
  /**
   * topLine is the first visible logical row; selStart and selEnd are inclusive logical rows, -1
   * while nothing is selected.
   */
  private int x, y, gridY, topLine, selStart, selEnd;
  /**
   * One row of ARGB pixels blitted with drawRGB behind each selected row; allocated only when
   * Palette.hasAlpha, the same condition paint checks before using it.
   */
  public int background[];
  /**
   * Each row is an array of segments; a segment's first char holds style bits and the rest is its
   * text.
   */
  private String lines[][];
  private boolean scrollBarVisible;
	public static void vibrate() {
		mircpro.display.vibrate(Config.vibrationTime);
	}
	public static void playAlarm() {
		AlertType.ALARM.playSound(mircpro.display);
	}

	public TextPager() {
	}

  public TextPager(LayoutConfig config, int width, int height, int y, int gridY, int x, boolean scrollBarVisible) {
    selStart = -1;
    selEnd = -1;
    this.scrollBarVisible = scrollBarVisible;
    this.config = config;
    this.height = height;
    this.width = width;
    this.y = y;
    this.gridY = gridY;
    this.x = x;
    // Integer division drops a partial row, e.g. height 100 with lineHeight 12 gives 8 visible
    // lines.
    visibleLines = height / config.lineHeight;
    capacity = Config.bufferSize;
    reset();
    if (Palette.hasAlpha()) {
	    background = new int[width];
	    for (int i = 0; i < width; i++) {
	      background[i] = 1354809552;
	    }
	}
  }
  public void resize(int width, int height, int y) {
    // Captured before visibleLines changes, so a view that was following the newest row keeps
    // following it after the resize.
    boolean atEnd = isAtEnd();
    this.height = height;
    this.width = width;
    this.y = y;
    visibleLines = this.height / config.lineHeight;
    if (atEnd) scrollToEnd();
  }
  /**
   * Returns false only when the selection already ends on the last row and that row is visible. If
   * the row after the selection is below the view, it scrolls one row instead, so a long selection
   * is revealed before the next message is chosen.
   */
  public boolean nextLine() {
    if (selEnd >= (capacity - freeSlots) - 1 && topLine + visibleLines >= capacity - freeSlots) {
      return false;
    }
    if (selEnd + 1 > topLine + visibleLines) {
      ++topLine;
      return true;
    }
    ++selEnd;
    selStart = selEnd;
    selEnd++;
    // The scan stops on the next '\r' row or one past the last row, so the step back below gives
    // the inclusive end. Rows 0..5 with starts at 0 and 3: selection 0..2 becomes 3..5.
    while (selEnd < (capacity - freeSlots) && lines[(selEnd + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      ++selEnd;
    }
    if (selEnd <= (capacity - freeSlots)) --selEnd;
    if (selStart + 1 > topLine + visibleLines) {
      ++topLine;
    }
    return true;
  }
  /**
   * Mirrors nextLine: it scrolls up one row while the selection start is above the view, otherwise
   * it selects the previous message by scanning back to its '\r' row or row 0.
   */
  public boolean prevLine() {
    if (selStart <= 0 && topLine <= 0) {
      return false;
    }
    if (selStart < topLine) {
      --topLine;
      return true;
    }
    --selStart;
    selEnd = selStart;
    while (selStart > 0 && lines[(selStart + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      --selStart;
    }
    if (selEnd < topLine) {
      --topLine;
    }
    return true;
  }
  /**
   * If the selection covers the bottom visible row, the view moves a full page; otherwise only the
   * selection moves, to the message holding the bottom visible row. Reaching the last row hands
   * off to scrollToEnd.
   */
  public boolean pageDown() {
    if (topLine + visibleLines >= (capacity - freeSlots)) return scrollToEnd();
    if (selStart <= (topLine + visibleLines) - 1 && selEnd >= (topLine + visibleLines) - 1) {
      topLine = topLine + visibleLines;
    }
    if (topLine + visibleLines >= (capacity - freeSlots)) return scrollToEnd();
    selStart = selEnd = (topLine + visibleLines) - 1;
    while (selStart > 0 && lines[(selStart + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      --selStart;
    }
    selEnd = selStart+1;
    while (selEnd < (capacity - freeSlots) && lines[(selEnd + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      ++selEnd;
    }
    if (selEnd <= (capacity - freeSlots)) --selEnd;
    return true;
  }
  /**
   * Same scheme as pageDown upward: a page is taken only when the selection covers the top visible
   * row, and a negative topLine falls back to scrollToStart.
   */
  public boolean pageUp() {
    if (topLine == 0) return scrollToStart();
    if (selStart <= topLine && selEnd >= topLine) {
      topLine = topLine - visibleLines;
    }
    if (topLine < 0) return scrollToStart();
    selStart = selEnd = topLine;
    while (selStart > 0 && lines[(selStart + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      --selStart;
    }
    selEnd = selStart + 1;
    while (selEnd < (capacity - freeSlots) && lines[(selEnd + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      ++selEnd;
    }
    if (selEnd <= (capacity - freeSlots)) --selEnd;
    return true;
  }
  /**
   * Places the last row at the bottom of the view (clamped to 0) and selects the last message.
   * With an empty buffer both selection ends become -1 and the scan does not run.
   */
  public boolean scrollToEnd() {
    topLine = (capacity - freeSlots) - visibleLines;
    if (topLine < 0) topLine = 0;
    selStart = selEnd = (capacity - freeSlots)-1;
    while (selStart > 0 && lines[(selStart + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      --selStart;
    }
    return true;
  }
  /**
   * Returns false when already at the top with the first message selected, so callers can tell
   * nothing moved.
   */
  public boolean scrollToStart() {
    if (topLine == 0 && selStart == 0) {
      return false;
    }
    selEnd = 0;
    selStart = 0;
    topLine = 0;
    selEnd++;
    while (selEnd < (capacity - freeSlots) && lines[(selEnd + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      ++selEnd;
    }
    if (selEnd <= (capacity - freeSlots)) --selEnd;
    return true;
  }
  /**
   * Joins the segments of the selected rows. With markUp it emits %b%, %r% and %u% on each change
   * of bits 0x100, 0x200 and 0x400, and %c% codes on colour changes. With crlf it puts %n% between
   * rows and forgets the last colour, so each row restates it. Without escaped it strips four
   * control characters. Returns an empty string when nothing is selected.
   */
  public String getText(boolean markUp, boolean escaped, boolean crlf) {
    String ret = "";
    int fg, bg, oldfg = -1, oldbg = -1;
    boolean b = false, r = false, u = false, m = false;
    if (selStart == -1 || selEnd == -1) return "";
    for (int x = selStart; x <= selEnd; x++) {
      // Matches the ring mapping: when not full, head + freeSlots equals capacity, e.g. capacity
      // 100 with 30 rows gives (x + 100) % 100 = x.
      String s[] = lines[freeSlots == 0 ? (x + head) % capacity : x];
      if (x > selStart && crlf) {
        ret += "%n%";
        oldfg = -1;
        oldbg = -1;
      }
      for (int i = 0; i < s.length; i++) {
        char fc = s[i].charAt(0);
        String ss = s[i].substring(1);
        if ((ss = Palette.unescape(ss)).charAt(0) == '\r') ss = ss.substring(1); // drop the line-start marker
        if (!escaped) {
          ss = Palette.removeAll(ss, new String[] { "\u0019", "\u001a", "\u0017", "\u0018" });
        }
        if (markUp) {
          if ((fc & 0x100) != 0) {
            if (!b) {b = true; ret += "%b%";} } else {
            if (b) {b = false; ret += "%b%";}            
          }    
          if ((fc & 0x200) != 0) {
            if (!r) {r = true; ret += "%r%";} } else {
            if (r) {r = false; ret += "%r%";}            
          }
          if ((fc & 0x400) != 0) {
            if (!u) {u = true; ret += "%u%";} } else {
            if (u) {u = false; ret += "%u%";}            
          }
          fg = fc & 0xf; bg = fc >> 4 & 0xf;
          if (oldfg != fg || oldbg != bg) {
            m = ((fc & ~0x800) == -2049);
            // Colours are two digits, and the background is appended only when it changed on a
            // later segment. For example, fg 4 and a new bg 1 on segment 2 yield %c%04,01.
            ret += "%c%"+(m ? "%c%" : ((fg < 10 ? ("0"+fg) : (""+fg))+((oldbg != bg && i > 0) ? ","+(bg < 10 ? ("0"+bg) : (""+bg)) : "")));
          }
          oldfg = fg; oldbg = bg;
        }
        ret += ss;
      }
    }
    // A closing %c% resets colour at the end of marked-up text.
    return ret + (markUp && !m ? "%c%" : "");
  }
  public boolean isAtEnd() {
    return selEnd == (capacity - freeSlots)-1;
  }
  /**
   * Until the ring is full the row count grows. After that the oldest row is overwritten, every
   * logical index shifts down by one, and topLine and the selection are moved back so they stay on
   * the same rows.
   */
  private void addLines(String l[]) {
    lines[head] = l;
    head = (head+1) % capacity;
    if (freeSlots > 0) {
      freeSlots--;
    } else if (selEnd > 0) {
      --topLine; if (topLine < 0) topLine = 0;
      --selStart; if (selStart < 0) selStart = 0;
      --selEnd;
    }
  }
  /**
   * Note that this strips the leading style char from each element of the caller's array. Pieces
   * of several segments can share one row: rowTexts and rowStyles hold the pending pieces until a
   * row is flushed, and w is the pixel width already used on that row.
   */
  public void appendWrapped(String[] s) {
    Vector rowTexts = new Vector();
    Vector rowStyles = new Vector();
    int w = 0;
    boolean previousTrailingSpace = false;
    for (int x = 0; x < s.length; x++) {
      String l = null, r = null;
      char attrib = s[x].charAt(0);
      s[x] = s[x].substring(1);
      // clear bit 0x800 before the style bits are read
      if ((attrib & 0x800) == 0x800) {
        attrib ^= 0x800;
      }
      // Widths are measured with the same face, style bits and size that paint selects, so wrapped
      // rows fit when drawn.
      Font lineFont = Font.getFont(Font.FACE_SYSTEM, attrib >> 8 & 0xf, Config.fontSize);
      String[] st = Palette.split(s[x], " ");
      for (int n = 0; n < st.length; n++) {
        // r is the current segment's pending text on the row; null means this is the segment's
        // first word.
        if (r == null) {
          r = st[n];
          if ((w + lineFont.stringWidth(r)) > (width-5)) {
            // When the previous segment ended in a space, an overflowing first word moves whole to
            // a new row with a leading space instead of being cut.
            if (!previousTrailingSpace) {
              int cut = 1;
              while (true) {
                // Finds the first prefix length cut whose width reaches the limit; the row is cut
                // at cut-1 characters.
                if ((w + lineFont.stringWidth(r.substring(0, cut))) >= (width - 5)) break;
                cut++;
              }
              int tries = 0;
              while (true) {
                try { 
                  // Up to three times, cut is shortened while the prefix fails an encode/decode
                  // round trip, so that a multi-byte sequence is not split.
                  if (tries >= 3 || cut <= 0) break;
                  Palette.decode(Palette.encode(r.substring(0, cut), Config.encoding), false);
                } catch (UTFDataFormatException e) { 
                   cut--;
                   tries++;
                   continue;
                }
                break;
              }
              // cut is kept at least 1. A cut of 1 gives an empty l, so the earlier pieces are
              // flushed and the word starts the next row.
              cut = (cut <= 0 ? 1 : cut);
              l = r.substring(0, (cut-1));
              r = r.substring((cut-1));
            } else {
              l = "";
              r = " " + r;
            }
            // The remainder starts a new row, so only its own width counts from here.
            w = 0;
          }
          w += lineFont.stringWidth(r);
        } else {
          String tm = " " + st[n];
          // Adding the word with its space would overflow, so the pending text is finished as l
          // and the word opens the next row with a leading space. paint indents such rows rather
          // than drawing the space.
          if ((w + lineFont.stringWidth(tm)) > (width-5)) {
            l = r;
            r = " " + st[n];
            w = lineFont.stringWidth(r);
          } else {
            r += (" " + st[n]);
            w += lineFont.stringWidth(tm);
          }
        }          
        // Flushes the pending pieces plus l as one row. Then, while the remainder alone is still
        // wider than a row, it is cut again and the loop repeats.
        while (l != null) {
          if (!l.equals("")) {
            rowTexts.addElement(l);
            rowStyles.addElement(new Character(attrib));
          }
          String[] row = new String[rowTexts.size()];
          for (int q = 0; q < row.length; q++) row[q] = rowStyles.elementAt(q).toString()+rowTexts.elementAt(q).toString();
          addLines(row);
          rowTexts.removeAllElements();
          rowStyles.removeAllElements();

          if (lineFont.stringWidth(r) > (width-5)) {
            int cut = 1;
            while (true) {
              if (lineFont.stringWidth(r.substring(0, cut)) >= (width-5)) break;
              cut++;
            }
            int tries = 0;
            while (true) {
              try { 
                if (tries >= 3 || cut <= 0) break;
                // Here the round trip checks the cut-1 prefix that is actually taken, measured
                // from the row start without w.
                Palette.decode(Palette.encode(r.substring(0, cut-1), Config.encoding), false);
              } catch (UTFDataFormatException e) { 
                cut--;
                tries++;
                continue;
              }
              break;
            }
            cut = (cut <= 0 ? 1 : cut);
            l = r.substring(0, cut-1);
            w = lineFont.stringWidth(r = r.substring(cut-1));
          } else l = null;
        }
      }
      // The leftover stays pending, so the next segment can continue on the same row.
      rowTexts.addElement(r);
      rowStyles.addElement(new Character(attrib));          
      if (r.length() > 0 && r.charAt(r.length()-1) == ' ') previousTrailingSpace = true;
      else previousTrailingSpace = false;
    }
    // Flushes the final partial row; an empty input adds nothing.
    if (rowTexts.size() > 0 && rowStyles.size() > 0) {
      String[] row = new String[rowTexts.size()];
      for (int q = 0; q < row.length; q++) row[q] = rowStyles.elementAt(q).toString()+rowTexts.elementAt(q).toString();
      addLines(row);
      rowTexts.removeAllElements();
      rowStyles.removeAllElements();
    }
  }
  /**
   * Draws an outline frame using a unit of lineHeight, but at least width/15. It also draws column
   * dividers on the gridY row, e.g. width 240 with 4 columns gives x = 60, 120 and 180.
   */
  private void drawGrid(Graphics g) {
    int h = config.lineHeight;
    if (h < width / 15) h = width / 15;
    g.setColor(180, 180, 255);
    g.drawLine(h << 1, y+h, width-h*3, y+h);
    g.drawLine(0, y, width, y);
    g.drawLine(0, y+(h << 1), h << 1, y+(h << 1));
    g.drawLine(h << 1, y, h << 1, y+(h << 1));
    g.drawLine(width-h*3, y+(h << 1), width-h, y+(h << 1));
    g.drawLine(width-h*3, y, width-h*3, y+(h << 1));
    g.drawLine(h << 1, y+height-h, width-h*3, y+height-h);
    g.drawLine(0, y+height, width, y+height);
    g.drawLine(0, y+height-(h << 1), h << 1, y+height-(h << 1));
    g.drawLine(h << 1, y+height-(h << 1), h << 1, y+height);            
    g.drawLine(width-h*3, y+height-(h << 1), width-h, y+height-(h << 1));
    g.drawLine(width-h*3, y+height-(h << 1), width-h*3, y+height);
    g.drawLine(h, y+(h << 1), h, y+height-(h << 1));
    g.drawLine(width-(h << 1), y+(h << 1), width-(h << 1), y+height-(h << 1));
    g.drawLine(width-h, y, width-h, y+height);
    g.drawLine(width-(h << 1), y+height-h, width-h, y+height-h);
    g.drawLine(width-(h << 1), y+height-h, width-(h << 1), y+height);
    int w = width / config.columns;
    for (int x = 1; x < config.columns; x++) {
      g.drawLine(x*w, gridY, x*w, gridY + config.lineHeight - 1);
    }
  }
  /**
   * Maps a pixel offset along the scrollbar track (height - lineHeight) to topLine, inverting
   * paint's thumb formula. With 200 rows, 10 visible, height 120 and lineHeight 12, p = 54 gives
   * 54*190/108 = 95. Moving down selects the message at the bottom visible row, moving up the one
   * at the top. Returns false when topLine is unchanged.
   */
  public boolean seekTo(int p) {
    int pos = p * ((capacity - freeSlots) - visibleLines);
    pos = pos / (height - config.lineHeight);
    if (pos == topLine) return false;
    if (pos > topLine) {
      topLine = pos;
      selEnd = pos+visibleLines-1;
      selStart = pos+visibleLines-1;
    }
    if (pos < topLine) {
      topLine = pos;
      selEnd = pos;
      selStart = pos;
    }
    while (selStart > 0 && lines[(selStart + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      --selStart;
    }
    selEnd = selStart + 1;
    while (selEnd < (capacity - freeSlots) && lines[(selEnd + head + freeSlots) % capacity][0].charAt(1) != '\r') {
      ++selEnd;
    }
    if (selEnd <= (capacity - freeSlots)) --selEnd;
    if (topLine + visibleLines >= (capacity - freeSlots)) return scrollToEnd();
    return true;
  }
  public void paint(Graphics g) {
    g.setFont(config.font);
    g.setColor(Palette.color(0));
    // These counts carry across the rows of a message and are reset on its '\r' row.
    int underlineStarts = 0, underlineEnds = 0, utf8Starts = 0, utf8Ends = 0; // marker counts
    for (int y = 0; y < visibleLines; y++) {
      int drawx = x + 1;
      // A null slot means the ring is not yet full, so there are no more rows to draw.
      String[] s = lines[(head+freeSlots+topLine+y) % lines.length];
      if (s == null) break;
      if (s[0].charAt(1) == ' ') { // lines starting with a space are indented by one space width
        drawx += g.getFont().stringWidth(" ");
      }
      boolean isSelected = (y >= (selStart-topLine) && y <= (selEnd-topLine));
      if (isSelected) {
        if (Palette.hasAlpha()) {
          g.drawRGB(background, 0, 0, x, this.y+y*config.lineHeight, width, config.lineHeight, true);
        } else {
          g.setColor(56, 56, 78);
          g.fillRect(x, this.y+y*config.lineHeight, width, config.lineHeight);
        }
        g.setColor(75, 75, 96);
        if (y == (selStart-topLine)) g.drawLine(x, this.y+y*config.lineHeight, width-1, this.y+y*config.lineHeight);
        if (y == (selEnd-topLine)) g.drawLine(x, this.y+(y+1)*config.lineHeight-1, width-1, this.y+(y+1)*config.lineHeight-1);
      }
      for (int i = 0; i < s.length; i++) {
        char fc = s[i].charAt(0);
        if ((fc & 0x0800) == 0x0800) {
          fc ^= 0x0800;
        }
        String s2 = s[i].substring(1);
        char code = s2.charAt(0);
        // A marker may follow a leading space; it is removed while the space is kept.
        if (code == ' ' && s2.length() > 1) code = s2.charAt(1);
        if (code == '\r' || code == '\u0019' || code == '\u001a' || code == '\u0017' || code == '\u0018') { 
          if (s2.charAt(0) == ' ') s2 = " "+s2.substring(2);
          else s2 = s2.substring(1);
        }
        if (code == '\r') { underlineStarts = 0; underlineEnds = 0; utf8Starts = 0; utf8Ends = 0; }
        if (code == '\u0019') underlineStarts++;
        if (code == '\u001a') underlineEnds++;
        // An end count never passes its start count, so an unmatched end marker is ignored.
        if (underlineEnds > underlineStarts) underlineEnds--;
        if (code == '\u0017') utf8Starts++;
        if (code == '\u0018') utf8Ends++;
        if (utf8Ends > utf8Starts) utf8Ends--;
        if (!s2.equals("")) {
        // The first segment's leading space is dropped because drawx was already indented by one
        // space width.
        if (s2.charAt(0) == ' ' && i == 0) s2 = s2.substring(1);
        char style = fc;
        // While the 0x19 count exceeds the 0x1a count, on selected rows or when highlightMode is
        // 2, the text gains style bit 0x400 and is drawn in palette colour 12.
        if (underlineStarts > underlineEnds && (isSelected || Config.highlightMode == 2)) style = (char) ( fc | 0x400);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, style >> 8 & 15, Config.fontSize));
        // A background is filled only on unselected rows whose palette background colour is
        // nonzero, so it does not cover the selection highlight.
        if (!isSelected && Palette.color(fc >> 4 & 15) != 0) {
          g.setColor(Palette.color(fc >> 4 & 15));
          g.fillRect(drawx, this.y+y*config.lineHeight, g.getFont().stringWidth(s2), config.lineHeight);
        }
        if (!(underlineStarts > underlineEnds && (isSelected || Config.highlightMode == 2))) g.setColor(Palette.color(fc & 15)); else g.setColor(Palette.color(12));
        try {
          // On selected rows inside an open 0x17 span, the text is re-encoded and decoded with the
          // true flag before drawing; on failure the original text is drawn.
          if (utf8Starts > utf8Ends && isSelected) s2 = Palette.decode(Palette.encode(s2, Config.encoding), true);
        } catch (UTFDataFormatException mf) { }
        g.drawString(s2, drawx, this.y+y*config.lineHeight, Graphics.TOP | Graphics.LEFT);
        
        // Advances by the drawn width so the next segment follows on the same row.
        drawx += g.getFont().stringWidth(s2);
        }
      }
    }
    
    if (AppController.showGrid) drawGrid(g);
    
    if (scrollBarVisible) {
      if ((capacity - freeSlots) > visibleLines) {
        // The thumb offset is proportional to topLine; 200 rows, 10 visible, height 120,
        // lineHeight 12 and topLine 95 give 95*108/190 = 54.
        int y = (topLine * (height-config.lineHeight)) / ((capacity - freeSlots) - visibleLines);
        g.setColor(54, 16, 0);
        g.fillRect(width-3, this.y, 3, height);
        g.setColor(255, 32, 0);
        g.fillRect(width-3, this.y+y, 3, config.lineHeight-1);
        g.setColor(160, 32, 0);
        g.fillRect(1+width-3, 2+this.y+y, 2, config.lineHeight-2);
        g.setColor(224, 32, 0);
        g.drawLine(1+width-3, 2+this.y+y, 1+width-3, this.y+y+1+(config.lineHeight-1)-2);
        g.setColor(64, 32, 0);
        g.drawRect(width-3, this.y+y, 3, config.lineHeight-1);
        System.gc();
      }
    } 
  }
  /**
   * Allocates an empty ring sized by capacity, clears the selection to -1 and rewinds head and
   * topLine. The constructor depends on it to create the rows array.
   */
  public void reset() {
    lines = new String[capacity][];
    freeSlots = capacity;
    selStart = -1;
    selEnd = -1;
    head = 0;
    topLine = 0;
    System.gc();
  }
}
