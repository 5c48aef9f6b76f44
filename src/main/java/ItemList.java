import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list of the help, about and list screens: a PagedText that holds either text pages or, while
 * textOnly is false, item rows. An item row (addEntry) keeps its offset into GameData.itemData in
 * cell 0 and its count in cell 1; it is 30 pixels high and shows the item's icon and name, the
 * count in the bitmap font (counts below 0 mark shop and skill rows and are not shown), and the
 * arrow of the UI sheet when selected.
 */
public class ItemList extends PagedText {
    SpriteFrame sheet;
    Group digits;
    boolean textOnly = true;

    public ItemList(int capacity, SpriteFrame sheet, Group digits, Font font) {
        super(capacity, 2, font);
        this.sheet = sheet;
        this.digits = digits;
    }

    public void reset() {
        super.reset();
        this.textOnly = true;
    }

    /**
     * Adds an item row and returns its index.
     */
    public int addEntry(int offset, int count) {
        allocEntry(0);
        int idx = this.entryCount - 1;
        layoutEntry(idx, this.font, this.width - this.scrollbarWidth, true);
        setCell(idx, 0, offset);
        setCell(idx, 1, count);
        return idx;
    }

    protected void paintEntry(int page, Graphics g, int x, int y, int align, boolean sel, boolean text) {
        if (this.textOnly) {
            super.paintEntry(page, g, x, y, align, sel, text);
            return;
        }
        if (y < this.top || y >= this.top + this.height) {
            return;
        }
        int offset = getCell(page, 0);
        int count = getCell(page, 1);
        if (sel) {
            this.sheet.drawFrameRef(g, 4, x + 6, y + 15, false);
        }
        BattleScene.itemIconSheet.drawFrameRef(g, GameData.itemData[offset + 11], x + 14, y + 3, false);
        g.drawString(BattleScene.texts[GameData.itemData[offset + 6]], x + 40, y + ((30 - this.font.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        if (count >= 0) {
            this.digits.drawText(String.valueOf(count), g, this.left + this.width - this.scrollbarWidth - 4, y + 8, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
