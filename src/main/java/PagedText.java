/*
 * Holds a list of text entries, wraps each to the text width and paints the visible lines inside a
 * clipped, scrollable box, with an optional selection and inline colour tags. addText reserves a
 * header and chars through allocEntry, then layoutEntry has breakLines append the entry's line
 * spans to the shared rowBuf. The dirty flag this sets makes the next paint run layout, which
 * totals the heights and recomputes maxScroll before drawing through paintEntry. Selection goes
 * through selectIndex, keepSelectedVisible and setScroll. setBounds must come before addText,
 * since wrapping uses width minus scrollbarWidth at the time of the call. The two static
 * colour-tag fields are shared by every instance and carry an open tag from one breakLines call to
 * the next.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable list of text entries. Each entry is a 6-char header followed by text: [0]
 * height px, [1] layout width, [2] text length, [3]/[4] start and end of its spans in rowBuf, [5]
 * marker. rowBuf holds (start, length) pairs, one per line.
 */
public class PagedText {
    int left;
    int top;
    int width;
    int height;
    int scrollbarWidth;
    int totalHeight;
    int scrollY;
    int maxScroll;
    int selected;
    boolean scrollable;
    int lineHeight;
    int alignFlags;
    Font font;
    boolean dirty;
    char markerChar;
    boolean vCentered;
    int pageStep;
    int[] tmpPage = new int[6];
    int pad;
    /**
     * Allocated with twice maxEntries slots, though allocEntry never uses an index at or past
     * maxEntries.
     */
    char[][] entries;
    int maxEntries;
    int entryCount;
    /**
     * Grown by layoutEntry when an entry might not fit, and never shrunk; reset only rewinds
     * bufUsed and keeps the capacity.
     */
    char[] rowBuf = new char[256];
    int bufUsed;
    /**
     * Row-major table of gridCols ints per entry row, read and written only through setCell and
     * getCell, separate from the text.
     */
    int[] grid;
    int gridCols;
    static boolean inColorTag = false;
    static char colorTagChar;

    public PagedText(int pageCapacity, int cols, Font font) {
        this.maxEntries = pageCapacity;
        this.entries = new char[this.maxEntries << 1][];
        this.gridCols = cols;
        this.grid = new int[this.gridCols * this.maxEntries];
        this.font = font;
        // About 110 percent of the font height, plus one: a 16 px font gives 176 / 10 + 1 = 18 px
        // per line.
        this.lineHeight = ((this.font.getHeight() * 11) / 10) + 1;
        reset();
    }

    public void reset() {
        this.entryCount = 0;
        this.bufUsed = 0;
        this.totalHeight = 0;
        this.scrollY = 0;
        this.maxScroll = 0;
        this.pageStep = 0;
        // 20 is Graphics.TOP | Graphics.LEFT.
        this.alignFlags = 20;
        this.dirty = true;
        this.vCentered = true;
        setMarker('\0');
    }

    public void setBounds(int x2, int y2, int w2, int h2, int scrollW) {
        this.scrollbarWidth = scrollW;
        this.left = x2;
        this.top = y2;
        this.width = w2;
        this.height = h2;
    }

    public void setBoundsFromArray(int[] bounds, int scrollW) {
        this.scrollbarWidth = scrollW;
        this.left = bounds[0];
        this.top = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    public void scrollBy(int dy) {
        setScroll(this.scrollY + dy);
    }

    public void scrollByPages(int count) {
        setScroll(this.scrollY + (this.pageStep * count));
    }

    /**
     * Clamps to 0..maxScroll. Only layout updates maxScroll, so after addText and before the next
     * paint the old range still applies.
     */
    public void setScroll(int y2) {
        if (y2 < 0) {
            this.scrollY = 0;
        } else if (y2 > this.maxScroll) {
            this.scrollY = this.maxScroll;
        } else {
            this.scrollY = y2;
        }
    }

    /**
     * y2 ends as the selected entry's top relative to the viewport. Example: entries 18 px high,
     * selected 3, scrollY 0 and height 40 give y2 = 54, and over = 54 - (40 - 18) = 32, so
     * scrolling by 32 puts the entry at 22..40. An entry above the view scrolls up by the negative
     * y2, and with no selection (-1) the view returns to the top.
     */
    public void keepSelectedVisible() {
        if (this.entryCount == 0) {
            return;
        }
        if (this.selected == -1) {
            setScroll(0);
            return;
        }
        int y2 = -this.scrollY;
        for (int i2 = 0; i2 < this.selected; i2++) {
            y2 += this.entries[i2][0];
        }
        if (y2 < 0) {
            scrollBy(y2);
            return;
        }
        int over = y2 - (this.height - this.entries[this.selected][0]);
        if (over > 0) {
            scrollBy(over);
        }
    }

    public boolean isScrollInRange(int y2) {
        return y2 >= 0 && y2 <= this.maxScroll;
    }

    public boolean isAtEnd() {
        return this.scrollY == this.maxScroll;
    }

    public int selectItem(int idx) {
        return selectIndex(idx, false);
    }

    /**
     * -2 picks the last entry. With wrap, one entryCount is added or subtracted, so -1 becomes the
     * last and entryCount becomes 0. Returns the previous selection.
     */
    public int selectIndex(int idx, boolean wrap) {
        int old = this.selected;
        if (this.entryCount == 0) {
            this.selected = -1;
        } else if (idx == -2) {
            this.selected = this.entryCount - 1;
        } else if (idx < 0) {
            this.selected = wrap ? idx + this.entryCount : 0;
        } else if (idx >= this.entryCount) {
            this.selected = wrap ? idx - this.entryCount : this.entryCount - 1;
        } else {
            this.selected = idx;
        }
        keepSelectedVisible();
        return old;
    }

    public int getSelected() {
        return this.selected;
    }

    public void setCell(int row, int col, int v2) {
        this.grid[(row * this.gridCols) + col] = v2;
    }

    public int getCell(int row, int col) {
        return this.grid[(row * this.gridCols) + col];
    }

    public void setAlignment(int flags) {
        // -35 is ~34, so the BOTTOM (32) and VCENTER (2) bits are cleared and TOP (16) is set,
        // keeping the horizontal bits. HCENTER | VCENTER (3) becomes HCENTER | TOP (17).
        this.alignFlags = (flags & (-35)) | 16;
    }

    /**
     * A null src counts as empty, and an empty entry still lays out to one line. Text past 506
     * chars is cut by allocEntry's 512 cap. When the list is full, the returned index is that of
     * the reused last entry.
     */
    public int addText(String src) {
        int len = allocEntry(src == null ? 0 : src.length());
        int idx = this.entryCount - 1;
        if (len > 0) {
            src.getChars(0, len, this.entries[idx], 6);
        }
        layoutEntry(idx, this.font, this.width - this.scrollbarWidth, false);
        return idx;
    }

    protected int allocEntry(int size) {
        int actual = size + 6;
        if (actual > 512) {
            actual = 512;
        }
        // A full list overwrites its last entry rather than dropping the first.
        int idx = this.entryCount == this.maxEntries ? this.entryCount - 1 : this.entryCount;
        if (idx == this.entryCount) {
            this.entryCount++;
        } else {
            // The reused last entry's spans are the last in rowBuf, so they are laid out anew.
            this.bufUsed = this.entries[idx][3];
        }
        // An existing buffer is reused when long enough; header slot [2] holds the real text
        // length.
        if (this.entries[idx] == null || this.entries[idx].length < actual) {
            this.entries[idx] = new char[actual];
        }
        actual -= 6;
        this.entries[idx][1] = 0;
        this.entries[idx][0] = 0;
        this.entries[idx][3] = 0;
        this.entries[idx][4] = 0;
        this.entries[idx][5] = this.markerChar;
        this.entries[idx][2] = (char) actual;
        this.dirty = true;
        return actual;
    }

    public void setMarker(char marker) {
        this.markerChar = marker;
    }

    /**
     * maxScroll is normally totalHeight - height. With a pageStep it is instead the start of the
     * last page: total 100 with step 30 gives ceil(100/30) = 4 pages, so maxScroll = 3 * 30 = 90.
     * scrollY is then re-clamped to the new range, and scrollable is set only when there is
     * something to scroll.
     */
    protected void layout() {
        this.totalHeight = 0;
        for (int i2 = 0; i2 < this.entryCount; i2++) {
            this.totalHeight += this.entries[i2][0];
        }
        this.maxScroll = this.totalHeight - this.height;
        if (this.pageStep > 0) {
            this.maxScroll = ((((this.totalHeight + this.pageStep) - 1) / this.pageStep) - 1) * this.pageStep;
        }
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
        setScroll(this.scrollY);
        this.scrollable = this.totalHeight > 0 && this.maxScroll > 0;
        this.dirty = false;
    }

    /**
     * Marker 1 keeps the whole text as one unwrapped line; any other marker wraps it at w2. The
     * height is the line count times lineHeight, so 3 lines at 18 px give 54. When skip is set,
     * the height is a fixed 30 instead.
     */
    protected void layoutEntry(int page, Font fn, int w2, boolean skip) {
        this.entries[page][1] = (char) w2;
        char len = this.entries[page][2];
        int count = len;
        // At most one line per char and one more, two chars a line.
        if (this.bufUsed + (len + 1) * 2 > this.rowBuf.length) {
            char[] grown = new char[this.bufUsed + (len + 1) * 2];
            System.arraycopy(this.rowBuf, 0, grown, 0, this.bufUsed);
            this.rowBuf = grown;
        }
        if (this.entries[page][5] == 0) {
            count = breakLines(w2, page, 6, len, this.rowBuf, this.bufUsed);
        } else if (this.entries[page][5] == 1) {
            this.rowBuf[this.bufUsed] = 6;
            this.rowBuf[this.bufUsed + 1] = len;
            count = 1;
        } else {
            count = breakLines(w2, page, 6, len, this.rowBuf, this.bufUsed);
        }
        this.entries[page][3] = (char) this.bufUsed;
        this.entries[page][3] = (char) this.bufUsed;
        this.bufUsed += count << 1;
        this.entries[page][4] = (char) this.bufUsed;
        this.entries[page][4] = (char) this.bufUsed;
        if (!skip) {
            this.entries[page][0] = (char) ((this.entries[page][4] - this.entries[page][3]) >> 1);
            char c2 = (char) (this.lineHeight * this.entries[page][0]);
            this.entries[page][0] = c2;
            this.entries[page][0] = c2;
            return;
        }
        this.entries[page][0] = 30;
        this.entries[page][0] = 30;
    }

    /**
     * Writes (start, length) pairs into outSpans from outRowOff and returns the number of lines.
     * '\r' or '+' ends a line; a '+' straight after '\r' is consumed with it, while "++" gives two
     * breaks. The tags 'z' plus one char, and 'g', take no width. A line that would pass lineWidth
     * breaks before the overflowing char, whose width starts the next line. Example: "ab\r+cd" at
     * off 6 gives spans (6,2) and (10,2) and returns 2.
     */
    public int breakLines(int lineWidth, int page, int off, int len, char[] outSpans, int outRowOff) {
        int spans = len;
        int w2 = 0;
        int outRowOff2 = outRowOff + 1;
        int maxLen = len + off;
        outSpans[outRowOff] = (char) off;
        char[] chars = this.entries[page];
        int si = off;
        while (si < maxLen) {
            char ch = chars[si];
            if (ch == '\r' || ch == '+') {
                outSpans[outRowOff2] = (char) (si - outSpans[outRowOff2 - 1]);
                outRowOff2++;
                si++;
                if (si < maxLen) {
                    if (chars[si] == '+' && chars[si] != chars[si - 1]) {
                        si++;
                    }
                    outSpans[outRowOff2] = (char) si;
                    outRowOff2++;
                    w2 = 0;
                }
            } else if (ch == 'z' || ch == 'g') {
                if (ch == 'z') {
                    colorTagChar = chars[si + 1];
                    si += 2;
                    inColorTag = true;
                } else {
                    si++;
                    inColorTag = false;
                }
            } else {
                int cw = this.font.charWidth(ch);
                w2 += cw;
                if (w2 > lineWidth) {
                    // The rebuilt array replaces entries[page], so later reads must go through
                    // entries, not an earlier reference. Growth stops before the length reaches
                    // 256.
                    if (inColorTag && spans + 3 < 256) {
                        // close the color at the break and reopen it on the next line
                        char[] nrow = new char[maxLen + 3];
                        System.arraycopy(chars, 0, nrow, 0, maxLen);
                        nrow[si++] = 'g';
                        nrow[si++] = 'z';
                        nrow[si++] = colorTagChar;
                        System.arraycopy(chars, si - 3, nrow, si, (maxLen - si) + 3);
                        maxLen += 3;
                        spans += 3;
                        this.entries[page] = nrow;
                        chars = nrow;
                        // After the insert the old line ends with the 'g', since the length (si -
                        // 2) - start includes it, and the next line starts at the 'z'. The
                        // overflowing char now sits at si, its width seeds w2, and the si++ below
                        // steps past it.
                        outSpans[outRowOff2] = (char) ((si - 2) - outSpans[outRowOff2 - 1]);
                        outRowOff2++;
                        outSpans[outRowOff2] = (char) (si - 2);
                        outRowOff2++;
                        w2 = cw;
                    } else {
                        outSpans[outRowOff2] = (char) (si - outSpans[outRowOff2 - 1]);
                        outRowOff2++;
                        outSpans[outRowOff2] = (char) si;
                        outRowOff2++;
                        w2 = cw;
                    }
                }
                si++;
            }
        }
        // An odd count means the last line has a start but no length yet, so it is closed at
        // maxLen. Text ending in a break leaves an even count and adds no empty line; empty text
        // gives one line of length 0.
        if ((outRowOff2 - outRowOff & 1) != 0) {
            outSpans[outRowOff2] = (char) (maxLen - outSpans[outRowOff2 - 1]);
            outRowOff2++;
        }
        return (outRowOff2 - outRowOff) >> 1;
    }

    /**
     * selectMove is passed on as paintEntry's text argument, which chooses per-char drawing with
     * colour tags. The clip reaches 10 px below the box.
     */
    public void paint(Graphics g2, boolean selectMove) {
        if (this.dirty) {
            layout();
        }
        g2.setClip(this.left, this.top, this.width, this.height + 10);
        // Without a scrollbar the text moves right by half the bar width, so it stays centred in
        // the full box. HCENTER or RIGHT alignment then moves the anchor to the middle or right of
        // the text width, since characters are drawn at that anchor.
        int x2 = this.scrollable ? this.left : this.left + (this.scrollbarWidth >> 1);
        int wText = this.width - this.scrollbarWidth;
        if ((this.alignFlags & 1) != 0) {
            x2 += wText >> 1;
        } else if ((this.alignFlags & 8) != 0) {
            x2 += wText;
        }
        int bottom = this.height + this.top;
        int y2 = this.top - this.scrollY;
        // Shorter content is centred vertically: 60 px of text in a 100 px box starts 20 px down.
        if (this.vCentered && this.height > this.totalHeight) {
            y2 += (this.height - this.totalHeight) >> 1;
        }
        for (int pi = 0; pi < this.entryCount; pi++) {
            char h2 = this.entries[pi][0];
            // Entries fully above the top are skipped, and paintEntry stops at the bottom edge.
            if (y2 + h2 > this.top) {
                paintEntry(pi, g2, x2, y2, this.alignFlags, this.selected == pi, selectMove);
            }
            y2 += h2;
        }
        if (this.scrollable && this.scrollbarWidth > 0) {
            paintScrollbar(g2);
        }
    }

    protected void paintScrollbar(Graphics g2) {
        if (this.totalHeight == 0) {
            return;
        }
        int x2 = (this.left + this.width) - 4;
        // Thumb height is the visible share of the track and its offset the scrolled share. Height
        // 100 with totalHeight 400 gives a 25 px thumb, and scrollY 300, the maxScroll, puts it at
        // 75, flush with the bottom.
        int h2 = (this.height * this.height) / this.totalHeight;
        int y2 = (this.scrollY * this.height) / this.totalHeight;
        g2.setColor(15658734);
        g2.drawLine(x2, this.top, x2, this.top + this.height);
        g2.setColor(16777215);
        g2.fillRect(x2 - 2, this.top + y2, 4, h2);
    }

    /**
     * Walks the entry's span pairs from [3] to [4], one lineHeight per line, and stops at the box
     * bottom; lines above the top are not drawn but still move y2 down. With text set, each char
     * is drawn alone so 'z' and 'g' tags switch the colour and take no space, and x advances by
     * GameCanvas.font widths. Otherwise each line goes out in one drawChars call 10 px lower, with
     * tags drawn as chars.
     */
    protected void paintEntry(int page, Graphics g2, int x2, int y2, int align, boolean sel, boolean text) {
        int inlineColor;
        char[] row = this.entries[page];
        int t2 = this.entries[page][3];
        int end = this.entries[page][4];
        int c2 = t2;
        while (c2 < end && y2 < this.top + this.height) {
            if (y2 >= this.top) {
                if (text) {
                    int xOff = 0;
                    int rowOff = this.rowBuf[c2];
                    int rowEnd = this.rowBuf[c2] + this.rowBuf[c2 + 1];
                    int rowProg = this.rowBuf[c2];
                    while (rowProg < rowEnd) {
                        // The char after 'z' is parsed as an index into Unit.palette, and 'g'
                        // returns to black.
                        if (row[rowProg] == 'z') {
                            // The tag char must be a digit 0-9, or parseInt throws
                            // NumberFormatException.
                            inlineColor = Integer.parseInt(String.valueOf(row[rowProg + 1]));
                            g2.setColor(Unit.palette[inlineColor]);
                            rowProg++;
                            rowOff -= 2;
                        } else if (row[rowProg] == 'g') {
                            g2.setColor(0);
                            rowOff--;
                        } else {
                            g2.drawChar(row[rowProg], x2 + xOff, y2, align);
                            xOff += GameCanvas.font.charWidth(row[rowProg]);
                        }
                        rowProg++;
                        rowOff++;
                    }
                } else {
                    g2.drawChars(row, this.rowBuf[c2], this.rowBuf[c2 + 1], x2, y2 + 10, align);
                }
            }
            c2 += 2;
            y2 += this.lineHeight;
        }
    }
}
