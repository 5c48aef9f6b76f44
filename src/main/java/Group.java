import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: each glyph is a frame cell of a SpriteFrame sheet, drawn with its origin at the
 * glyph's top-left corner. A character the font has no glyph for is measured with GameCanvas.font
 * and drawn with the Graphics' font (the frame loop's Graphics uses GameCanvas.font) in the font's
 * colour.
 */
public class Group {
    // sheet ids (indexes into BattleScene.sprites); the font draws with the first
    int[] spriteIds;

    SpriteFrame sprite;

    // 0xRRGGBB of the characters drawn with the Graphics' font
    int color;

    // the characters, and for each the frame cell of its glyph
    char[] codes;
    int[] cells;

    /**
     * A font block of /cfg:
     *   u8  sheet count (at least 1), then that many u8 sheet ids
     *   s32 colour 0xRRGGBB of characters that have no glyph
     *   u16 glyph count, then per glyph: u16 character code, u16 frame cell in the sheet
     * The sheets are not loaded yet when the fonts are read; setSprite gives the font its sheet.
     */
    public static Group read(DataInputStream in, SpriteFrame[] sheets) throws IOException {
        Group group = new Group();
        group.spriteIds = new int[in.readByte() & 0xff];
        for (int i = 0; i < group.spriteIds.length; i++) {
            group.spriteIds[i] = in.readByte() & 0xff;
        }
        group.color = in.readInt();
        int count = in.readShort() & 0xffff;
        group.codes = new char[count];
        group.cells = new int[count];
        for (int i = 0; i < count; i++) {
            group.codes[i] = in.readChar();
            group.cells[i] = in.readShort() & 0xffff;
        }
        return group;
    }

    public void setSprite(SpriteFrame sheet) {
        sprite = sheet;
    }

    /**
     * The frame cell of c's glyph, or -1.
     */
    int cellOf(char c) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return cells[i];
            }
        }
        return -1;
    }

    /**
     * The right (side 0) or bottom (side 1) edge of a cell: the largest block offset plus size.
     */
    int cellExtent(int cell, int side) {
        byte[] data = sprite.frames[cell];
        int extent = 0;
        for (int i = 2; i < data.length; i += 4) {
            int block = ((data[i] & 0xff) | ((data[i + 1] & 0xff) << 8)) & 16383;
            int edge = data[i + 2 + side] + sprite.regions[(block << 2) + 2 + side];
            if (edge > extent) {
                extent = edge;
            }
        }
        return extent;
    }

    public int charWidth(char c) {
        int cell = cellOf(c);
        return cell < 0 ? GameCanvas.font.charWidth(c) : cellExtent(cell, 0);
    }

    public int charHeight(char c) {
        int cell = cellOf(c);
        return cell < 0 ? GameCanvas.font.getHeight() : cellExtent(cell, 1);
    }

    /**
     * Draws text at (x, y) placed by anchor (Graphics HCENTER or RIGHT, VCENTER or BOTTOM; 0 is
     * TOP | LEFT).
     */
    public void drawText(String text, Graphics g, int x, int y, int anchor) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            w += charWidth(c);
            int ch = charHeight(c);
            if (ch > h) {
                h = ch;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cell = cellOf(c);
            if (cell < 0) {
                g.setColor(color);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += charWidth(c);
            } else {
                sprite.drawFrame(g, cell, x, y, false);
                x += cellExtent(cell, 0);
            }
        }
    }
}
