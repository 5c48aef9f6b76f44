/*
 * Shows the task queue as a window of visibleRows slots, with a scroll bar and a description box
 * for the chosen task. scrollOffset is the queue index of the top slot and selectedRow the slot
 * within the window, so the chosen task is element selectedRow + scrollOffset. drawTaskList paints
 * the frame and rows, then runs handleInput and handleClicks before drawing the description, so a
 * move shows in the same frame. Back keys or corner touches leave through
 * MainMenuScreen.setState(-1); the back keys may return to BattleScene.previousState instead.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of task ids from Unit.taskQueue. The name is texts[272 + 2*id] and the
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
    /**
     * With fontHeight 14 and margin 2, rows are 16 high, listHeight is 18 * 4 + 12 = 84 and
     * detailHeight is 220 - 84 - 60 = 76.
     */
    int rowHeight = (fontHeight + 2);
    int listHeight = (((this.rowHeight + margin) * this.visibleRows) + (margin * 6));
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
        BattleScene.uiSheet.computeBounds(this.insets, 53);
        int pad = this.insets[3];
        drawWindowFrame(g2, this.offsetX - 7, this.offsetY, 214, 220);
        BattleScene.textRenderers[3].drawText(this.taskTitle, g2, GameCanvas.centerX, this.offsetY, 17);
        drawPanel(g2, 7292440, this.offsetX, this.offsetY + pad, 200, 220 - (pad * 2), 4);
        for (int i2 = 0; i2 < this.visibleRows; i2++) {
            // Slots past the queue's end are drawn as blank buttons. Each element's toString is
            // parsed as the task id. The selected slot uses style 6, the others 5.
            if (i2 < Unit.taskQueue.size()) {
                if (this.selectedRow == i2) {
                    drawButton(g2, BattleScene.texts[272 + (Integer.parseInt(Unit.taskQueue.elementAt(i2 + this.scrollOffset).toString()) * 2)], this.offsetX + 10, this.offsetY + this.insets[3] + 5 + ((this.rowHeight + this.margin) * i2) + this.margin, 200 - 36, this.rowHeight, 6);
                } else {
                    drawButton(g2, BattleScene.texts[272 + (Integer.parseInt(Unit.taskQueue.elementAt(i2 + this.scrollOffset).toString()) * 2)], this.offsetX + 10, this.offsetY + this.insets[3] + 5 + ((this.rowHeight + this.margin) * i2) + this.margin, 200 - 36, this.rowHeight, 5);
                }
            } else {
                drawButton(g2, "", this.offsetX + 10, this.offsetY + this.insets[3] + 5 + ((this.rowHeight + this.margin) * i2) + this.margin, 200 - 36, this.rowHeight, 5);
            }
        }
        // The track sits 18 px in from the panel's right edge and is as tall as the rows; its
        // range is queue size minus visibleRows.
        drawScrollBar(g2, this.offsetX + 200 + -6 + -12, this.offsetY + this.insets[3] + 7, ((this.rowHeight + this.margin) * this.visibleRows) - this.margin, this.scrollOffset, Unit.taskQueue.size() - this.visibleRows, 1);
        BattleScene.drawFrame(g2, this.offsetX + this.margin, this.offsetY + this.boxHeight + this.listHeight + (this.margin * 4), GameCanvas.width - (this.margin * 2), this.rowHeight * 3, 15384917, 3);
        g2.setColor(3615505);
        // The description box sits 10 px below the panel top plus the full height of the list
        // slots.
        g2.fillRect(this.offsetX + 10, (this.offsetY + this.insets[3]) + 10 + ((this.rowHeight + this.margin) * this.visibleRows), 200 - 20, this.detailHeight);
        g2.setColor(0);
        g2.drawRect(this.offsetX + 10, (this.offsetY + this.insets[3]) + 10 + ((this.rowHeight + this.margin) * this.visibleRows), 200 - 20, this.detailHeight);
        handleInput();
        handleClicks(g2);
        if (Unit.taskQueue.size() != 0) {
            // The description is the text right after the task's name, read only when the queue
            // has entries.
            BattleScene.drawWrappedText(g2, BattleScene.texts[272 + (Integer.parseInt(Unit.taskQueue.elementAt(this.selectedRow + this.scrollOffset).toString()) * 2) + 1], this.offsetX + 15, (this.offsetY + this.insets[3]) + 13 + ((this.rowHeight + this.margin) * this.visibleRows), 200 - 20, this.detailHeight - 5, 16777215, true);
        }
    }

    @Override // UiRenderer
    public void handleInput() {
        // Up at the top slot scrolls the window instead of moving the row: with offset 2 and row
        // 0, the offset becomes 1 and task 1 is chosen. Down scrolls at the last slot while tasks
        // remain below; otherwise it moves the row, stopping at the last task, so with 2 tasks the
        // row stops at 1.
        if (GameCanvas.isKeyPressed(32768)) {
            if (this.selectedRow == 0 && this.scrollOffset > 0) {
                this.scrollOffset--;
            }
            if (this.selectedRow > 0) {
                this.selectedRow--;
            } else {
                this.selectedRow = 0;
            }
            BattleScene.resetScroll();
            resetPointer();
        } else if (GameCanvas.isKeyPressed(32769)) {
            if (this.selectedRow == this.visibleRows - 1 && this.scrollOffset < Unit.taskQueue.size() - this.visibleRows) {
                this.scrollOffset++;
            }
            if (this.selectedRow < this.visibleRows - 1 && this.selectedRow < Unit.taskQueue.size() - 1) {
                this.selectedRow++;
            }
            BattleScene.resetScroll();
            resetPointer();
        } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16390)) {
            this.scrollOffset = 0;
            this.selectedRow = 0;
            // Back closes the screen unless a tip is shown, in which case it dismisses the tip and
            // reselects previousState.
            if (!BattleScene.taskPanelFromMap) {
                MainMenuScreen.setState(-1);
            } else {
                BattleScene.enterState(BattleScene.previousState);
                BattleScene.taskPanelFromMap = false;
            }
        }
    }

    /**
     * Each row rectangle matches its drawn button, 164 px wide. Touching a filled slot other than
     * the selected one selects it without changing scrollOffset. The two 20 px squares at the
     * bottom corners leave the screen, but unlike the back keys they leave scrollOffset,
     * selectedRow and taskPanelFromMap as they are.
     */
    @Override // UiRenderer
    void handleClicks(Graphics g2) {
        g2.setColor(16711680);
        if (!GameCanvas.touchDisabled) {
            for (int i2 = 0; i2 < this.visibleRows; i2++) {
                setRect(rect, this.offsetX + 10, this.offsetY + this.insets[3] + 5 + ((this.rowHeight + this.margin) * i2) + this.margin, this.offsetX + 10 + 200 + -30 + -6, this.offsetY + this.insets[3] + 5 + ((this.rowHeight + this.margin) * i2) + this.margin + this.rowHeight);
                if (GameCanvas.isTouched(rect) && i2 < Unit.taskQueue.size() && i2 != this.selectedRow) {
                    this.selectedRow = i2;
                    resetPointer();
                }
            }
            // scrollOffset is replaced by the result of getTouchedIndex for the same track
            // position and range as drawScrollBar.
            this.scrollOffset = getTouchedIndex(this.offsetX + 200 + -6 + -12, this.offsetY + this.insets[3] + 7, ((this.rowHeight + this.margin) * this.visibleRows) - this.margin, this.scrollOffset, Unit.taskQueue.size() - this.visibleRows);
            setRect(rect, this.offsetX + 20, (GameCanvas.height - 20) - this.offsetY, this.offsetX + 20 + 20, GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
            }
            setRect(rect, (GameCanvas.width - 20) - 20 - this.offsetX, (GameCanvas.height - 20) - this.offsetY, (GameCanvas.width - 20) - this.offsetX, GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
            }
        }
    }
}
