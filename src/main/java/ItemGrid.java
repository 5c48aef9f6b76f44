/*
 * Draws an 18-cell item panel over a packed list of owned items of one category and moves a cursor
 * over it by keys or touch. loadItems fills items from Unit.itemCounts and GameData.itemData and
 * sets itemCount and rowCount. paint rebuilds that list when needsReload is set. It then draws the
 * view that starts at row scrollRow, the description of the item under the cursor and a scroll
 * bar, and ends by calling handlePointer. handleInput and handlePointer move cursorIndex and
 * scrollRow, and getSelectedItem reads the item under the cursor with the same index formula that
 * paint uses.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shows the bag as a grid of 6 columns by 3 rows. scrollRow scrolls by whole rows, so visible cell
 * i maps to items[i + scrollRow * 6], and that index is also the selected item.
 */
public class ItemGrid {

    /**
     * paint clears this after it rebuilds items and cellBounds, so setting it to true makes the
     * next paint reload the list before drawing.
     */
    static boolean needsReload = true;
    /**
     * Item ids packed from index 0 up to itemCount - 1, with 0 in every slot after that. paint
     * reads up to index 17 + 6 * scrollRow, so slots past itemCount draw as empty cells.
     */
    static int[] items = new int[50];
    // 道具格子的边界 [x, y, width, height, ?, ?]
    static int[] cellBounds = new int[6];
    // 当前滚动到的行
    static int scrollRow = 0;
    // 当前选中格子索引 (0-17)
    static int cursorIndex = 0;
    // 背包中道具总数
    static int itemCount = 0;
    // 间距
    static int spacing = 5;
    // 总行数
    static int rowCount = 0;
    // 道具面板尺寸
    static int panelWidth = 160;
    static int panelHeight = 100;
    // 道具描述区域高度
    static int descriptionHeight = 66;
    // 道具面板起始位置
    static int panelX = (GameCanvas.width - ItemGrid.panelWidth) / 2;
    static int panelY = (GameCanvas.height - ItemGrid.panelHeight - ItemGrid.descriptionHeight) / 2;
    // 用于pointer输入
    static boolean itemSelected = false;

    public static void paint(Graphics g) {
        g.setFont(GameCanvas.font);
        // Items and cell size are loaded on the first paint, and again on the paint after a caller
        // sets needsReload.
        if (needsReload) {
            loadItems();
            // 计算格子尺寸
            BattleScene.itemIconSheet.computeBounds(cellBounds, 0);
            needsReload = false;
        }
        // 绘制面板
        UiRenderer.drawPanel(g, 15384917, panelX, spacing * 2 + panelY, panelWidth, panelHeight, 1);
        // 绘制道具描述区
        UiRenderer.drawPanel(g, 15384917, panelX, spacing * 2 + panelY + panelHeight - 2, panelWidth, descriptionHeight, 1);
        g.setColor(7292440);
        g.fillRect(panelX + spacing * 2, spacing * 4 + panelY, panelWidth - spacing * 4, panelHeight - spacing * 4);
        g.fillRect(panelX + spacing * 3, spacing * 4 + panelY + panelHeight - 2, panelWidth - spacing * 6, descriptionHeight - spacing * 4);
        int baseX = 0;
        int baseY = 0;
        // 绘制18个道具格子
        int cellX, cellY;
        for (int i = 0; i <= 17; i++) {
            // 绘制格子背景
            g.setColor(5251333);
            // Column is i % 6 and row is i / 6, with a gap of one spacing between columns and two
            // between rows. For example, cell 7 is column 1, row 1, so it lands at x = panelX + 20
            // + width and y = panelY + 40 + height with spacing 5.
            g.fillRect(cellX = panelX + spacing * (3 + i % 6) + cellBounds[2] * (i % 6),
                    cellY = spacing * (6 + i / 6 * 2) + panelY + cellBounds[3] * (i / 6),
                    cellBounds[2], cellBounds[3]);
            // 绘制格子边框
            g.setColor(15384917);
            g.drawRect(cellX, cellY, cellBounds[2], cellBounds[3]);
            // 如果格子有道具,绘制道具
            if (items[i + ItemGrid.scrollRow * 6] > 0) {
                // 绘制道具图标
                BattleScene.itemIconSheet.drawFrameRef(g, GameData.itemData[items[i + ItemGrid.scrollRow * 6] * 14 + 11], cellX, cellY, false);
                if (i == cursorIndex) {
                    g.setColor(65280);
                } else {
                    g.setColor(15384917);
                }
                g.drawRect(cellX, cellY, cellBounds[2], cellBounds[3]);
                // 绘制道具数量
                g.setColor(16777215);
                // The count comes from Unit.itemCounts indexed by item id and is drawn two thirds
                // across and halfway down the cell.
                BattleScene.textRenderers[4].drawText(String.valueOf(Unit.itemCounts[items[i + ItemGrid.scrollRow * 6]]),
                        g, cellX + cellBounds[2] * 2 / 3, cellY + cellBounds[3] / 2, 0);
            }
        }
        // 如果有道具,绘制选中道具的描述
        if (ItemGrid.itemCount > 0) {
            g.setColor(16777215);
            // Drawn only when the list is not empty. Entries 6 and 7 of the item's record are used
            // as indices into BattleScene.texts and joined into one string.
            BattleScene.drawWrappedText(g,
                    new StringBuffer().append("r").append(BattleScene.texts[GameData.itemData[items[cursorIndex + ItemGrid.scrollRow * 6] * 14 + 6]]).
                    append(":g").append(BattleScene.texts[GameData.itemData[items[cursorIndex + ItemGrid.scrollRow * 6] * 14 + 7]]).toString(),
                    panelX + spacing * 4, spacing * 4 + panelY + panelHeight - 2, panelWidth - spacing * 6, descriptionHeight - spacing * 4, 16777215, true);
        }
        // 绘制滚动条
        UiRenderer.drawProgressBar(g, 5251333, 13343040, panelX + panelWidth - spacing * 4, spacing * 4 + panelY, panelHeight - spacing * 4, ItemGrid.scrollRow, ItemGrid.rowCount - 3);
        handlePointer(g);
    }

    /**
     * 加载道具列表
     */
    public static void loadItems() {
        // The whole buffer is zeroed, not just the old count, so ids from an earlier load cannot
        // show past the new itemCount.
        ItemGrid.itemCount = 0;
        // 清空道具缓冲区
        for (int i = 0; i < ItemGrid.items.length; i++) {
            items[i] = 0;
        }
        // 遍历道具数据,找出类型为4的道具
        for (int i = 1; i < Unit.itemCounts.length; i++) {
            if (Unit.itemCounts[i] == 0) {
                continue;
            }
            // 检查道具类型是否为4
            if (GameData.itemData[i * 14 + 10] == 4) {
                ItemGrid.items[ItemGrid.itemCount++] = i;
            }
        }
        // 计算总行数(每行6个)
        ItemGrid.rowCount = UiRenderer.ceilDiv(ItemGrid.itemCount, 6);
    }

    /**
     * Returns to the first cell of the first row. It does not reload items.
     */
    public static void reset() {
        ItemGrid.scrollRow = 0;
        ItemGrid.cursorIndex = 0;
    }

    /**
     * Returns 0 when the cursor sits on an empty cell, for example when the bag is empty.
     */
    public static int getSelectedItem() {
        return ItemGrid.items[ItemGrid.cursorIndex + ItemGrid.scrollRow * 6];
    }

    /**
     * 处理键盘输入
     */
    public static void handleInput() {
        // 左 - 尝试向左移动格子
        if (GameCanvas.isKeyPressed(32770)) {
            // At cell 0 with rows above, the view scrolls up and the cursor goes to cell 5, which
            // is the item just before. For example, scrollRow 1 and cursor 0 select index 6;
            // afterwards scrollRow 0 and cursor 5 select index 5.
            if (ItemGrid.scrollRow > 0 && ItemGrid.cursorIndex == 0) {
                ItemGrid.scrollRow--;
                ItemGrid.cursorIndex = 5;
            } else {
                // Moving left from the first cell of a row lands on the last cell of the row
                // above, since cells are numbered row by row. The value is clamped at 0.
                ItemGrid.cursorIndex--;
                if (ItemGrid.cursorIndex < 0) {
                    ItemGrid.cursorIndex = 0;
                }
            }
            BattleScene.resetScroll();
            // 右 - 尝试向右移动格子
        } else if (GameCanvas.isKeyPressed(32771)) {
            // Scrolling here puts the cursor on cell 12 of the next view, index 18 + 6 *
            // scrollRow, which is the item after cell 17.
            if (18 + 6 * ItemGrid.scrollRow < ItemGrid.itemCount && ItemGrid.cursorIndex == 17) {
                ItemGrid.scrollRow++;
                ItemGrid.cursorIndex = 12;
            } else {
                ItemGrid.cursorIndex++;
                // Steps back when the move would pass the last item. For example, with 10 items
                // and the cursor on index 9, the cursor stays on 9.
                if (ItemGrid.cursorIndex + 6 * ItemGrid.scrollRow > ItemGrid.itemCount - 1) {
                    ItemGrid.cursorIndex--;
                }
            }
            BattleScene.resetScroll();
            // 上 - 尝试向上移动格子
        } else if (GameCanvas.isKeyPressed(32768)) {
            // On the top row with rows above, only the view moves, so the cursor keeps its cell
            // and the selected index drops by 6.
            if (ItemGrid.scrollRow > 0 && ItemGrid.cursorIndex < 6) {
                ItemGrid.scrollRow--;
            } else {
                ItemGrid.cursorIndex -= 6;
                // On the top row with no rows above, the move is undone.
                if (ItemGrid.cursorIndex < 0) {
                    ItemGrid.cursorIndex += 6;
                }
            }
            BattleScene.resetScroll();
            // 下 - 尝试向下移动格子
        } else if (GameCanvas.isKeyPressed(32769)) {
            if (ItemGrid.cursorIndex >= 12) {
                if (18 + 6 * ItemGrid.scrollRow < ItemGrid.itemCount) {
                    ItemGrid.scrollRow++;
                    // On a shorter next row the cursor goes to its last item.
                    if (ItemGrid.cursorIndex + 6 * ItemGrid.scrollRow > ItemGrid.itemCount - 1) {
                        // For example, with 20 items, scrollRow 0 and cursor 15, scrolling makes
                        // index 21, past the last item 19. The cursor becomes 19 - 6 = 13, which
                        // is index 19.
                        ItemGrid.cursorIndex = ItemGrid.itemCount - 1 - 6 * ItemGrid.scrollRow;
                    }
                }
            } else {
                ItemGrid.cursorIndex += 6;
                if (ItemGrid.cursorIndex + 6 * ItemGrid.scrollRow > ItemGrid.itemCount - 1) {
                    // Undoes the move when no item lies directly below.
                    ItemGrid.cursorIndex -= 6;
                }
            }
            BattleScene.resetScroll();
        }
    }

    /**
     * Hit rectangles use the same cell formula as paint, given as left, top, right, bottom. A tap
     * on a filled cell that is not the cursor moves the cursor there, and a tap on the cursor's
     * cell sets itemSelected, which this class never clears.
     */
    static void handlePointer(Graphics g) {
        if (!GameCanvas.touchDisabled) {
            g.setColor(16711680);
            int baseX = 0;
            int baseY = 0;
            for (int i = 0; i <= 17; i++) {
                int cellX, cellY;
                if (ItemGrid.items[i + ItemGrid.scrollRow * 6] > 0) {
                    // 计算格子位置
                    UiRenderer.setRect(UiRenderer.rect, cellX = ItemGrid.panelX + ItemGrid.spacing * (3 + i % 6) + ItemGrid.cellBounds[2] * (i % 6),
                            cellY = ItemGrid.spacing * (6 + i / 6 * 2) + ItemGrid.panelY + ItemGrid.cellBounds[3] * (i / 6),
                            cellX + ItemGrid.cellBounds[2], cellY + ItemGrid.cellBounds[3]);
                    // 检查点击
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        if (ItemGrid.cursorIndex != i) {
                            ItemGrid.cursorIndex = i;
                            BattleScene.resetScroll();
                        } else {
                            itemSelected = true;
                        }
                    }
                }
            }
        }
    }
}
