import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of task ids from Unit.itemList. The name is attributeNames[272 + 2*id] and the
 * description is the next entry, so id 3 uses 278 and 279.
 */
public class TaskPanel extends UiRenderer {
    private static TaskPanel instance = null;
    int scrollOffset = 0;
    int visibleRows = 4;
    int selectedRow = 0;
    String taskTitle = "任务";
    int scrollTick = 0;
    int hoverRow = 0;
    int rowHeight = (((TaskPanel) null).fontHeight + 2);
    int listHeight = (((this.rowHeight + ((TaskPanel) null).scale) * this.visibleRows) + (((TaskPanel) null).scale * 6));
    /**
     * The description box takes what remains of the 220 px window below the list, minus 60.
     */
    int detailHeight = (220 - this.listHeight) - 60;

    private TaskPanel() {
    }

    public static TaskPanel getInstance() {
        if (instance == null) {
            instance = new TaskPanel();
        }
        return instance;
    }

    @Override // UiRenderer
    public void paint(Graphics g2) {
        drawTaskList(g2);
    }

    public void drawTaskList(Graphics g2) {
        g2.setFont(GameCanvas.font);
        BattleScene.arrowButtons.layout(this.insets, 53);
        int pad = this.insets[3];
        drawWindowFrame(g2, this.originX - 7, this.originY, 214, 220);
        BattleScene.textRenderers[3].drawText(this.taskTitle, g2, GameCanvas.centerX, this.originY, 17);
        drawPanel(g2, 7292440, this.originX, this.originY + pad, 200, 220 - (pad * 2), 4);
        // All visibleRows rows are always drawn, and rows past the list are blank, so the frame
        // keeps its size.
        for (int i2 = 0; i2 < this.visibleRows; i2++) {
            if (i2 < Unit.itemList.size()) {
                // Style 6 marks the selected row and 5 the others.
                if (this.selectedRow == i2) {
                    drawButton(g2, new StringBuffer().append("").append(BattleScene.attributeNames[272 + (Integer.parseInt(Unit.itemList.elementAt(i2 + this.scrollOffset).toString()) * 2)]).toString(), this.originX + 10, this.originY + this.insets[3] + 5 + ((this.rowHeight + this.scale) * i2) + this.scale, 200 - 36, this.rowHeight, 6);
                } else {
                    drawButton(g2, new StringBuffer().append("").append(BattleScene.attributeNames[272 + (Integer.parseInt(Unit.itemList.elementAt(i2 + this.scrollOffset).toString()) * 2)]).toString(), this.originX + 10, this.originY + this.insets[3] + 5 + ((this.rowHeight + this.scale) * i2) + this.scale, 200 - 36, this.rowHeight, 5);
                }
            } else {
                drawButton(g2, "", this.originX + 10, this.originY + this.insets[3] + 5 + ((this.rowHeight + this.scale) * i2) + this.scale, 200 - 36, this.rowHeight, 5);
            }
        }
        // Scroll range is item count minus visible rows.
        drawScrollBar(g2, this.originX + 200 + -6 + -12, this.originY + this.insets[3] + 7, ((this.rowHeight + this.scale) * this.visibleRows) - this.scale, this.scrollOffset, Unit.itemList.size() - this.visibleRows, 1);
        BattleScene.drawFrame(g2, this.originX + this.scale, this.originY + this.panelHeight + this.listHeight + (this.scale * 4), GameCanvas.screenWidth - (this.scale * 2), this.rowHeight * 3, 15384917, 3);
        g2.setColor(3615505);
        g2.fillRect(this.originX + 10, (this.originY + this.insets[3]) + 10 + ((this.rowHeight + this.scale) * this.visibleRows), 200 - 20, this.detailHeight);
        g2.setColor(0);
        g2.drawRect(this.originX + 10, (this.originY + this.insets[3]) + 10 + ((this.rowHeight + this.scale) * this.visibleRows), 200 - 20, this.detailHeight);
        // Input is handled mid-paint, after the list and before the description, so the
        // description shows this frame's selection.
        handleInput();
        handleClicks(g2);
        // Skipped on an empty list, since selectedRow + scrollOffset would index a missing
        // element.
        if (Unit.itemList.size() != 0) {
            BattleScene.drawWrappedText(g2, BattleScene.attributeNames[272 + (Integer.parseInt(Unit.itemList.elementAt(this.selectedRow + this.scrollOffset).toString()) * 2) + 1], this.originX + 15, (this.originY + this.insets[3]) + 13 + ((this.rowHeight + this.scale) * this.visibleRows), 200 - 20, this.detailHeight - 5, 16777215, true);
        }
    }

    @Override // UiRenderer
    public void handleInput() {
        if (GameCanvas.isPressed(32768)) {
            // Up on the top row scrolls the window instead, and the selection stays clamped at 0.
            if (this.selectedRow == 0 && this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            if (this.selectedRow > 0) {
                this.selectedRow--;
            } else {
                this.selectedRow = 0;
            }
            BattleScene.resetScroll();
            refresh();
        } else if (GameCanvas.isPressed(32769)) {
            // Down on the last visible row scrolls while items remain below. selectedRow never
            // passes the last visible row or the last item.
            if (this.selectedRow == this.visibleRows - 1 && this.scrollOffset < Unit.itemList.size() - this.visibleRows) {
                this.scrollOffset++;
            }
            if (this.selectedRow < this.visibleRows - 1 && this.selectedRow < Unit.itemList.size() - 1) {
                this.selectedRow++;
            }
            BattleScene.resetScroll();
            refresh();
        } else if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389) || GameCanvas.isPressed(16390)) {
            this.scrollOffset = 0;
            this.selectedRow = 0;
            // Back closes the screen unless a tip is shown, in which case it dismisses the tip and
            // reselects lastButton.
            if (!BattleScene.tipShown) {
                MainMenuScreen.setState(-1);
            } else {
                BattleScene.selectButton(BattleScene.lastButton);
                BattleScene.tipShown = false;
            }
        }
    }

    @Override // UiRenderer
    void handleClicks(Graphics g2) {
        g2.setColor(16711680);
        if (!GameCanvas.touchLocked) {
            for (int i2 = 0; i2 < this.visibleRows; i2++) {
                setRect(rect, this.originX + 10, this.originY + this.insets[3] + 5 + ((this.rowHeight + this.scale) * i2) + this.scale, this.originX + 10 + 200 + -30 + -6, this.originY + this.insets[3] + 5 + ((this.rowHeight + this.scale) * i2) + this.scale + this.rowHeight);
                // Touching an empty row or the current row changes nothing.
                if (GameCanvas.isTouched(rect) && i2 < Unit.itemList.size() && i2 != this.selectedRow) {
                    this.selectedRow = i2;
                    refresh();
                }
            }
            // The scroll bar touch result replaces scrollOffset on every frame.
            this.scrollOffset = getTouchedIndex(this.originX + 200 + -6 + -12, this.originY + this.insets[3] + 7, ((this.rowHeight + this.scale) * this.visibleRows) - this.scale, this.scrollOffset, Unit.itemList.size() - this.visibleRows);
            setRect(rect, this.originX + 20, (GameCanvas.screenHeight - 20) - this.originY, this.originX + 20 + 20, GameCanvas.screenHeight - this.originY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
            }
            setRect(rect, (GameCanvas.screenWidth - 20) - 20 - this.originX, (GameCanvas.screenHeight - 20) - this.originY, (GameCanvas.screenWidth - 20) - this.originX, GameCanvas.screenHeight - this.originY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
            }
        }
    }
}
