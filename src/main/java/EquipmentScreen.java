/*
 * Draws the equipment screen for one team-0 unit and turns key presses and taps into changes to
 * its four equipment slots and to the shared item counts in Unit.itemCounts. The input handlers
 * only set flags such as equipRequested, unequipRequested and confirmPressed. The next
 * drawEquipPanel call carries out the change, adjusts item counts and unit stats, and sets
 * needRefresh so buildSlotLists regroups the inventory on the following draw. handleClicks runs at
 * the end of every draw and checks layers in nearly the same order as handleInput: confirm dialog,
 * notices, equip/discard menu, candidate grid, equip/unequip menu, then the slots. One instance is
 * created and reused, so selection state survives between visits until the top-level back action
 * resets part of it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Layout values and selection state such as offsetX, offsetY, margin, cellSize, insets, bounds,
 * rect, cursor, heroIndex and selectedUnit are not declared here; they come from UiRenderer.
 */
public class EquipmentScreen extends UiRenderer {
    private static EquipmentScreen instance = null;
    int cursorFieldWidth = 50;
    /**
     * This starting value is replaced with glyphHeight * 4 + 5 on every draw, and the touch
     * scrollbar in handleClicks reads that replaced value.
     */
    int cursorFieldHeight = glyphHeight * 4 + 15;
    int panelWidth1 = 65;
    /**
     * This is computed once, when the single instance is built, so GameCanvas.width must already
     * be set when getInstance is first called.
     */
    int panelWidth2 = GameCanvas.width - margin * 2;
    int panelHeight1 = 30;
    int panelHeight2 = 150;
    int panelTop = 66;
    int rowHeight;
    int statAreaHeight;
    /**
     * Holds four x,y pairs, one pair per slot: slot s has its top-left corner at index 2*s (x) and
     * 2*s+1 (y).
     */
    int[] slotPositions = new int[8];
    /**
     * The first six entries label the six stat rows, in the same order as statIndexes.
     */
    String[] attrLabels = {"体", "真", "攻", "防", "暴", "速", "等级：", "当前已装备属性", "对比装备属性差值"};
    String[] equipActionLabels = {"装备", "卸下"};
    String[] equipDropLabels = {"装备", "丢弃"};
    String[] errorMessages = {"无法装备该物品", "等级不足或角色不符"};
    String errorMessage = errorMessages[0];
    String noUnequipMessage = "没有装备可以卸下";
    String noChoiceMessage = "没有可选装备,请按返回键重新选择。";
    String[] confirmLabels = {"确定", "取消"};

    int subMenuWidth = 50;
    int subMenuItemHeight = 20;
    int[] statValues = new int[6];
    int attrHeight = 18;
    int labelX = 0;
    int detailBoxHeight = 50;
    /**
     * Sized from the message it frames: the message is 8 characters, so the box is 8 * charWidth
     * plus 6 margins.
     */
    int infoWidth = charWidth * noUnequipMessage.length() + margin * 6;
    int infoHeight = 36;
    int[] attrIndexes = {0, 1, 2, 3, 4, 5};
    /**
     * These are indexes into Unit.stats for the six stat rows. The first two rows read the index
     * plus one, so row 0 shows stats[10] and row 2 shows stats[17].
     */
    int[] statIndexes = {9, 13, 17, 21, 25, 29};
    /**
     * These are the Unit.stats fields that hold the equipped item id for slots 0 to 3. A value of
     * 0 or less means the slot is empty.
     */
    int[] equipFieldIndexes = {2, 4, 3, 5};
    /**
     * Frames drawn in place of an item icon when the matching slot is empty.
     */
    int[] slotIconIds = {12, 10, 11, 13};
    /**
     * Item ids grouped by slot category, with capacity for 50 per category. buildSlotLists writes
     * past the end and throws if one category holds more than 50 distinct owned items.
     */
    int[][] slotCandidates = new int[4][50];
    int selectedSlot = 0;
    /**
     * Position of the cursor within the visible 3-column, 2-row grid (0 to 5). The candidate it
     * points at is slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3].
     */
    int selectedIndex = 0;
    int confirmIndex = 0;
    /**
     * When true, the next draw rebuilds slotCandidates and slotCounts from Unit.itemCounts. Every
     * path that changes item counts sets it.
     */
    boolean needRefresh = true;
    boolean slotFocused = true;
    boolean listOpen = false;
    boolean confirmOpen = false;
    boolean confirmPressed = false;
    boolean actionOpen = false;
    boolean subMenuOpen = false;
    /**
     * Set by the input handlers and consumed and cleared by the next drawEquipPanel call, which
     * performs the unequip.
     */
    boolean unequipRequested = false;
    boolean showCompare = false;
    /**
     * Same hand-off as unequipRequested, but for equipping the selected candidate.
     */
    boolean equipRequested = false;
    boolean errorShown = false;
    boolean infoShown = false;
    int actionIndex = 0;
    int subIndex = 0;
    int sharedIndex = 0;
    final int ROW_LIMIT = 4;
    final int LIST_LIMIT = 6;
    final int CELL_LIMIT = 2;
    final int GRID_COLUMNS = 3;
    /**
     * Measured in grid rows of three. A value of 2 hides the first six candidates.
     */
    int scrollOffset = 0;
    /**
     * Number of valid entries in each row of slotCandidates. This is rebuilt from scratch each
     * time the lists are regrouped.
     */
    int[] slotCounts = {0, 0, 0, 0};
    /**
     * Taken from insets[3] after uiSheet.computeBounds on every draw, and used as the vertical
     * offset below the title bar.
     */
    int headerHeight = 0;

    /**
     * The four slots share one x and are stacked vertically, each cellSize[3] + 5 below the
     * previous one. With cellSize[3] = 20, the y values are offsetY + 90, 115, 140 and 165.
     */
    private EquipmentScreen() {
        labelX = panelWidth2 - margin * 8 - (cellSize[2] + margin * 7);
        rowHeight = cellSize[3] * 6 + margin * 8;
        statAreaHeight = (fontHeight + margin) * 6 + margin * 6;
        slotPositions[0] = offsetX + 10;
        slotPositions[1] = offsetY + 90;
        slotPositions[2] = slotPositions[0];
        slotPositions[3] = slotPositions[1] + cellSize[3] + 5;
        slotPositions[4] = slotPositions[0];
        slotPositions[5] = slotPositions[3] + cellSize[3] + 5;
        slotPositions[6] = slotPositions[0];
        slotPositions[7] = slotPositions[5] + cellSize[3] + 5;
    }

    /**
     * Creates the screen on first use and returns the same object afterwards, so fields such as
     * selectedSlot keep their values across visits.
     */
    public static EquipmentScreen getInstance() {
        if (instance == null) {
            instance = new EquipmentScreen();
        }
        return instance;
    }

    public void paint(Graphics g) {
        drawEquipPanel(g);
    }

    /**
     * 装备画面
     */
    public void drawEquipPanel(Graphics g) {
        g.setFont(GameCanvas.font);
        // computeBounds fills insets for frame 53. Only insets[3] is kept, as the header height
        // used by the rest of the layout.
        BattleScene.uiSheet.computeBounds(insets, 53);
        headerHeight = insets[3];

        //整个装备框架
        drawWindowFrame(g, offsetX - 7, offsetY, 214, 220);

        BattleScene.textRenderers[3].drawText("装备", g, GameCanvas.centerX, offsetY, 17);
        // The panel height subtracts the header twice, so it fits between the title bar and a band
        // of the same height at the bottom of the 220-pixel frame.
        drawPanel(g, 0x6F4618, offsetX, offsetY + headerHeight, 200, 220 - headerHeight * 2, 4);
        // The unit is looked up again on every draw, so a heroIndex change made by input shows up
        // on the next frame. The candidate lists don't need rebuilding then, because the item
        // counts are shared by all units.
        selectedUnit = Unit.unitsByTeam[0][heroIndex];

        g.setColor(0xCDB385);
        g.fillRect(offsetX + 100, offsetY + headerHeight + 6, 90, glyphHeight + 4);

        g.setColor(0);
        g.drawRect(offsetX + 100, offsetY + headerHeight + 6, 90, glyphHeight + 4);

        if (Unit.unitCounts[0] == 1) {
            arrowPulse = 0;
        }
        // arrowPulse drives a five-draw cycle for the unit-switch arrows. Values 0 and 1 draw them
        // 5 px in and 2 to 4 draw them 6 px in, then it wraps to 0. With a single unit it is reset
        // to 0 every draw, so the arrows stay at 5 px.
        if (arrowPulse < 2) {
            BattleScene.uiSheet.drawFrame(g, 4, offsetX + 100 + 5, offsetY + headerHeight + 8, false);
            BattleScene.uiSheet.drawFrame(g, 4, offsetX + 200 - 10 - 5, offsetY + headerHeight + 8, true);
            ++arrowPulse;
        } else {
            BattleScene.uiSheet.drawFrame(g, 4, offsetX + 100 + 6, offsetY + headerHeight + 8, false);
            BattleScene.uiSheet.drawFrame(g, 4, offsetX + 200 - 10 - 6, offsetY + headerHeight + 8, true);
            if (++arrowPulse > 4) {
                arrowPulse = 0;
            }
        }
        // stats[7] holds an index into BattleScene.texts, used here as the unit's displayed name.
        BattleScene.textRenderers[3].drawText("" + BattleScene.texts[selectedUnit.stats[7]], g, offsetX + 200 - 10 - 45, offsetY + headerHeight + 8, 17);
        // Reset on every draw, so the touch scrollbar position computed in handleClicks does not
        // depend on the field's initial value.
        cursorFieldHeight = glyphHeight * 4 + 5;
        drawCard(g, offsetX + 15, offsetY + headerHeight + 6, selectedUnit.typeId);//头像

        // The rebuild happens before the slots and grid are drawn, so a change applied late in the
        // previous frame is reflected in this frame's lists.
        if (needRefresh) {
            buildSlotLists();
            needRefresh = false;
        }

        //装备栏
        for (int slot = 0; slot < 4; ++slot) {
            // Each item record in GameData.itemData takes 14 ints. Offset 11 is the icon frame and
            // offset 6 is the name text index, read below for equipped items.
            if (selectedUnit.stats[equipFieldIndexes[slot]] <= 0) {
                BattleScene.uiSheet.drawFrame(g, slotIconIds[slot], slotPositions[slot * 2], slotPositions[slot * 2 + 1], false);
                drawButton(g, "无装备", slotPositions[slot * 2] + cellSize[2] + 5, slotPositions[slot * 2 + 1], 100 - cellSize[2] - 20, cellSize[3], 4);
            } else {
                BattleScene.itemIconSheet.drawFrame(g, GameData.itemData[selectedUnit.stats[equipFieldIndexes[slot]] * 14 + 11], slotPositions[slot * 2], slotPositions[slot * 2 + 1], false);

                drawButton(g, BattleScene.texts[GameData.itemData[selectedUnit.stats[equipFieldIndexes[slot]] * 14 + 6]], slotPositions[slot * 2] + cellSize[2] + 5, slotPositions[slot * 2 + 1], 100 - cellSize[2] - 20, cellSize[3], 4);
            }
            g.setColor(0xEAC155);
            g.drawRect(slotPositions[slot * 2] - 1, slotPositions[slot * 2 + 1] - 1, cellSize[2] + 1, cellSize[3] + 1);
            g.setColor(0);
            g.drawRect(slotPositions[slot * 2] - 2, slotPositions[slot * 2 + 1] - 2, cellSize[2] + 3, cellSize[3] + 3);
        }// end for

        //装备光标
        if (slotFocused) {
            cursor.setPosition(slotPositions[selectedSlot * 2] - 2, slotPositions[selectedSlot * 2 + 1] - 2, false);
            cursor.draw(g);
        }


        int statIndex = 0;    // 属性索引
        int statValue = 0;    // 属性值

        int statX = GameCanvas.centerX;
        int statY = offsetY + headerHeight + 25;
        int statW = 65;
        // Each row is glyphHeight + 1 tall. The current value is drawn 13 pixels into the 65-wide
        // box, since (65 - 10) >> 2 = 13, and the compared value is drawn at 65 - 13 = 52.
        for (int i = 0; i < statIndexes.length; ++i) {
            BattleScene.textRenderers[3].drawText("" + attrLabels[i], g, statX, statY + (glyphHeight + 1) * i, 0);

            g.setColor(0x6F4618);
            g.fillRect(statX + glyphWidth + 2, statY + (glyphHeight + 1) * i, statW, glyphHeight - 1);
            g.setColor(0);
            g.drawRect(statX + glyphWidth + 2, statY + (glyphHeight + 1) * i, statW, glyphHeight - 1);
            // The first two rows read one field past their statIndexes entry, while the others
            // read the entry itself.
            if (i < 2) {
                statIndex = statIndexes[i] + 1;
                statValue = selectedUnit.stats[statIndex];
                BattleScene.textRenderers[3].drawText("" + selectedUnit.stats[statIndex], g, statX + glyphWidth + 3 + ((statW - 10) >> 2), statY + (glyphHeight + 1) * i + 2, 17);
            } else {
                statIndex = statIndexes[i];
                statValue = selectedUnit.stats[statIndex];
                BattleScene.textRenderers[3].drawText("" + selectedUnit.stats[statIndex], g, statX + glyphWidth + 3 + ((statW - 10) >> 2), statY + (glyphHeight + 1) * i + 2, 17);
            }
            // The previewed value is the current stat, minus the attribute of the item now in the
            // slot, plus that of the highlighted candidate. For example, attack 30 with an
            // equipped +5 item and a +8 candidate gives 33. An empty slot reads the record of item
            // id 0.
            if (showCompare) {
                int compareValue;
                if (i < 2) {
                    compareValue = selectedUnit.stats[statIndexes[i] + 1]
                            - GameData.itemData[selectedUnit.stats[equipFieldIndexes[selectedSlot]] * 14 + attrIndexes[i]]
                            + GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + attrIndexes[i]];
                    BattleScene.textRenderers[3].drawText("" + compareValue, g, statX + glyphWidth + 3 + statW - ((statW - 10) >> 2), statY + (glyphHeight + 1) * i + 2, 17);
                } else {
                    compareValue = selectedUnit.stats[statIndexes[i]]
                            - GameData.itemData[selectedUnit.stats[equipFieldIndexes[selectedSlot]] * 14 + attrIndexes[i]]
                            + GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + attrIndexes[i]];
                    BattleScene.textRenderers[3].drawText("" + compareValue, g, statX + glyphWidth + 3 + statW - ((statW - 10) >> 2), statY + (glyphHeight + 1) * i + 2, 17);
                }
                // Frame 35 marks a stat the candidate would raise, and frame 36 marks one it would
                // lower. Equal values get no marker.
                if (statValue < compareValue) {
                    BattleScene.uiSheet.drawFrame(g, 35, statX + glyphWidth + statW / 2 - 3, statY + (glyphHeight + 1) * i, false);
                } else if (statValue > compareValue) {
                    BattleScene.uiSheet.drawFrame(g, 36, statX + glyphWidth + statW / 2 - 3, statY + (glyphHeight + 1) * i, false);
                }
            }
        }// end for

        // Top of the detail box, directly below the six stat rows. The candidate grid is drawn
        // into the same box when the list is open.
        int infoY = offsetY + headerHeight + 25 + (glyphHeight + 1) * 6;
        g.setColor(0xCB9940);
        g.fillRect(GameCanvas.centerX, infoY, 95, detailBoxHeight);
        // 装备名称与说明
        if (!listOpen) {
            if (selectedUnit.stats[equipFieldIndexes[selectedSlot]] > 0) {
                // Offset 6 of the item record is the name text index and offset 7 is the
                // description text index.
                StringBuffer buffer = new StringBuffer()
                        .append("r")
                        .append(BattleScene.texts[GameData.itemData[selectedUnit.stats[equipFieldIndexes[selectedSlot]] * 14 + 6]])
                        .append(":g")
                        .append(BattleScene.texts[GameData.itemData[selectedUnit.stats[equipFieldIndexes[selectedSlot]] * 14 + 7]]);

                BattleScene.drawWrappedText(g, buffer.toString(), GameCanvas.centerX + 2, infoY + 2, 95, detailBoxHeight - 10, 0xFCFFB4, true);
            } else {
                BattleScene.drawWrappedText(g, "没有装备", GameCanvas.centerX + 2, infoY + 2, 90, detailBoxHeight - 10, 0x502105, true);
            }
        }

        if (actionOpen) {
            drawListBox(g, equipActionLabels, offsetX + ((200 - subMenuWidth) >> 1), offsetY + 73, subMenuWidth, subMenuItemHeight, 2, actionIndex);
        }
        // An empty slot raises the info notice instead of changing anything. Otherwise the item
        // goes back into the shared count and the slot field is cleared.
        if (unequipRequested) {
            if (selectedUnit.stats[equipFieldIndexes[selectedSlot]] <= 0) {
                infoShown = true;
            } else {
                // 卸下装备
                Unit.itemCounts[selectedUnit.stats[equipFieldIndexes[selectedSlot]]]++;
                selectedUnit.stats[equipFieldIndexes[selectedSlot]] = 0;
                needRefresh = true;
            }
            // Stats are recomputed whether or not anything was removed.
            selectedUnit.refreshStats(false, true);
            unequipRequested = false;
        }
        if (infoShown) {
            // 是否无法卸下
            drawPanel(g, 0x6F4618, (GameCanvas.width - infoWidth) / 2, offsetY + (220 - infoHeight) / 2, infoWidth, infoHeight, 1);
            g.setColor(0xFCFFB4);
            g.drawString("" + noUnequipMessage, GameCanvas.centerX, GameCanvas.centerY - (fontHeight >> 1), 17);
        }
        if (listOpen) {
            // With no candidates for this slot, a hint replaces the grid, and showCompare stays as
            // it was.
            if (slotCounts[selectedSlot] <= 0) {
                g.setColor(0xFCFFB4);
                BattleScene.drawWrappedText(g, "" + noChoiceMessage, GameCanvas.centerX + 2, infoY + 2, 90, detailBoxHeight - 10, 0xFCFFB4, true);
            } else {
                // The grid shows 2 rows of 3 candidates, starting at row scrollOffset, with cell
                // selectedIndex highlighted.
                drawItemGrid(g, slotCandidates[selectedSlot], slotCounts[selectedSlot], GameCanvas.centerX + 5, infoY + 1, 80, detailBoxHeight, 2, 3, scrollOffset, selectedIndex);
                showCompare = true;

                // 选择的装备预览
                int previewW = charWidth * (BattleScene.texts[GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 6]].length() + 3) + 8;
                int previewH = fontHeight + 6;
                int previewX = getCursorX() + 7;
                int previewY = getCursorY() + 12;
                // The preview is placed relative to getCursorX and getCursorY. When that point is
                // right of x = 100, the label is moved left by its own width so it opens toward
                // the left.
                if (previewX > 100) {
                    previewX -= previewW;
                }

                drawButton(g, BattleScene.texts[GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 6]] + ",等级" + GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 13], previewX, previewY, previewW, previewH, 7);
                // The largest scroll value is the number of grid rows minus the two visible rows.
                // For example, 8 candidates give ceilDiv(8, 3) - 2 = 1.
                drawScrollBar(g, offsetX + 200 - 15, infoY + 1, detailBoxHeight, scrollOffset, ceilDiv(slotCounts[selectedSlot], 3) - 2, 1);

                //getTouchedIndex是一个滚动条的控件
                scrollOffset = getTouchedIndex(offsetX + 200 - 15, infoY + 1, detailBoxHeight, scrollOffset, ceilDiv(slotCounts[selectedSlot], 3) - 2);
            }
            // Closing the equip/unequip menu while the list is open lets the confirm chain in
            // handleInput skip its action branch and reach the list branch.
            actionOpen = false;
        }
        if (subMenuOpen) {
            drawListBox(g, equipDropLabels, offsetX + (200 - subMenuWidth) / 2, offsetY + (220 - subMenuItemHeight * 2) / 2, subMenuWidth, subMenuItemHeight, 2, subIndex);
        }

        if (equipRequested) {
            // Equipping is refused if the item's level (offset 13) exceeds stats[0] while
            // BattleScene.hasSaved is false, or if its required unit type (offset 12) is neither
            // -1 nor this unit's typeId.
            if ((!BattleScene.hasSaved && GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 13] > selectedUnit.stats[0])
                    || (GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 12] != selectedUnit.typeId
                    && GameData.itemData[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3] * 14 + 12] != -1)) {
                errorShown = true;
            } else {
                // Equipping into an empty slot takes one item from the inventory. Replacing also
                // returns the old item first, so the total number of items is unchanged.
                if (selectedUnit.stats[equipFieldIndexes[selectedSlot]] <= 0) {
                    // 未装备
                    selectedUnit.stats[equipFieldIndexes[selectedSlot]] = (short) slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3];
                    Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]]--;
                } else {
                    // 替换装备
                    Unit.itemCounts[selectedUnit.stats[equipFieldIndexes[selectedSlot]]]++;
                    selectedUnit.stats[equipFieldIndexes[selectedSlot]] = (short) slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3];
                    Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]]--;
                }
                // If taking the item used up its stack while the grid is scrolled, the view moves
                // up one row, because that entry disappears when the list is rebuilt.
                if (scrollOffset > 0
                        && Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]] == 0) {
                    --scrollOffset;
                }
                // The flags passed here differ from the unequip path, which passes false as the
                // first argument.
                selectedUnit.refreshStats(true, true);
            }
            equipRequested = false;
            actionOpen = false;
            subMenuOpen = false;
            subIndex = 0;
            // Rebuilding on the next draw removes candidates whose count reached 0 and adds the
            // item that was just returned.
            needRefresh = true;
        }
        // The frame width is two character widths per character of the first message: 7 characters
        // give 14 * charWidth, centred in the 200-pixel panel.
        if (errorShown) {
            //提示无法装备。
            BattleScene.drawFrame(g, offsetX + (200 - errorMessages[0].length() * 2 * charWidth) / 2, offsetY + 88, errorMessages[0].length() * 2 * charWidth, 44, 0xFCFFB4, 1);
            //提示等级不足或角色不符
            g.setColor(0x502105);
            g.drawString(errorMessages[0], GameCanvas.centerX, offsetY + (220 - fontHeight * 2) / 2, 17);
            g.drawString(errorMessages[1], GameCanvas.centerX, offsetY + (220 - fontHeight * 2) / 2 + fontHeight, 17);
        }

        if (confirmOpen) {
            drawConfirmDialog(g, confirmIndex);
            // The discard is performed only while the dialog is open, and at most once, since
            // confirmPressed is cleared in the same step.
            if (confirmPressed) {
                //从背包中删除成功装备
                if (slotCounts[selectedSlot] > 0) {
                    // Discarding sets the count to 0, so the whole stack is removed, not just one
                    // item.
                    Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]] = 0;
                    // If the discarded entry was the last in the list, the cursor steps back one
                    // cell and is clamped at 0. For example, 5 candidates with the cursor at
                    // absolute index 4 move to index 3.
                    if (slotCounts[selectedSlot] - 1 == selectedIndex + scrollOffset * 3) {
                        --selectedIndex;
                        if (selectedIndex + scrollOffset * 3 < 0) {
                            selectedIndex = 0;
                        }
                    }
                }
                // The view scrolls up one row after any discard while scrolled, whatever entry was
                // removed.
                if (scrollOffset > 0) {
                    --scrollOffset;
                }
                needRefresh = true;
                confirmIndex = 0;
                confirmOpen = false;
                confirmPressed = false;
                subMenuOpen = false;
                subIndex = 0;
            }
        }

        handleClicks(g);
    }

    /**
     * 分类装备
     */
    void buildSlotLists() {
        for (int slot = 0; slot < 4; ++slot) {
            //初始化
            slotCounts[slot] = 0;
        }
        // Stale ids are cleared in every row, so entries past slotCounts read as item id 0.
        for (int slot = 0; slot < slotCandidates.length; ++slot) {
            int[] slotList = slotCandidates[slot];
            for (int k = 0; k < slotList.length; ++k) {
                slotList[k] = 0;
            }
        }
        // Id 0 is skipped because a slot field value of 0 means empty. Categories other than 0 to
        // 3 are left out of every list.
        for (int itemId = 1; itemId < Unit.itemCounts.length; ++itemId) {
            if (Unit.itemCounts[itemId] > 0) {
                switch (GameData.itemData[itemId * 14 + 10]) {
                    case 0:
                        slotCandidates[0][slotCounts[0]++] = itemId;
                        break;
                    case 1:
                        slotCandidates[1][slotCounts[1]++] = itemId;
                        break;
                    case 2:
                        slotCandidates[2][slotCounts[2]++] = itemId;
                        break;
                    case 3:
                        slotCandidates[3][slotCounts[3]++] = itemId;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles one key per call, checked in a fixed order of key codes. Within each key, the
     * topmost open layer takes the press, and lower layers are checked only if the ones above are
     * closed.
     */
    public void handleInput() {
        // This key moves one step back: confirm choice to 0, grid cursor back one cell, or, with
        // no menu open, the previous unit, wrapping to the last.
        if (GameCanvas.isKeyPressed(32770)) {
            if (confirmOpen) {
                confirmIndex = 0;
            } else if (listOpen) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    // Stepping back from the first visible cell scrolls up a row and lands on its
                    // last cell. For example, scroll 1 and index 0 (absolute 3) become scroll 0
                    // and index 2 (absolute 2).
                    if (scrollOffset > 0) {
                        selectedIndex = 2;
                        --scrollOffset;
                    } else {
                        selectedIndex = 0;
                    }
                }
            } else if (!actionOpen) {
                --heroIndex;
                if (heroIndex < 0) {
                    heroIndex = Unit.unitCounts[0] - 1;
                }
            }
            BattleScene.resetScroll();
        } else if (GameCanvas.isKeyPressed(32771)) {
            if (confirmOpen) {
                confirmIndex = 1;
            } else if (listOpen) {
                // 判断下拉列表浏览装备
                if (selectedIndex < 5 && selectedIndex < slotCounts[selectedSlot] - 3 * scrollOffset - 1) {
                    ++selectedIndex;
                } else if (selectedIndex == 5 && selectedIndex + scrollOffset * 3 < slotCounts[selectedSlot] - 1) {
                    selectedIndex = 3;
                    ++scrollOffset;
                }
            } else if (!actionOpen) {
                ++heroIndex;
                if (heroIndex > Unit.unitCounts[0] - 1) {
                    heroIndex = 0;
                }
            }
            BattleScene.resetScroll();
        } else if (GameCanvas.isKeyPressed(32768)) {
            if (!confirmOpen) {
                if (subMenuOpen) {
                    --subIndex;
                    if (subIndex < 0) {
                        subIndex = 0;
                    }
                } else if (listOpen) {
                    // In the top visible row, the grid scrolls up instead of moving the cursor, so
                    // the absolute index drops by 3 either way.
                    if (selectedIndex < 3 && scrollOffset > 0) {
                        --scrollOffset;
                    } else if (selectedIndex - 3 >= 0) {
                        selectedIndex -= 3;
                    }
                } else if (actionOpen) {
                    actionIndex = 0;
                } else if (slotFocused) {
                    --selectedSlot;
                    if (selectedSlot < 0) {
                        selectedSlot = 3;
                    }
                }
            }
            BattleScene.resetScroll();
        } else if (GameCanvas.isKeyPressed(32769)) {
            if (!confirmOpen) {
                if (subMenuOpen) {
                    ++subIndex;
                    if (subIndex > 1) {
                        subIndex = 1;
                    }
                } else if (listOpen) {
                    // In the bottom visible row, the grid scrolls down if the cell directly below
                    // exists. In the top row, the cursor moves down if that cell exists. With 5
                    // candidates, cell 1 can move to cell 4, but cell 2 cannot move to 5.
                    if (selectedIndex >= 3 && selectedIndex + (scrollOffset + 1) * 3 < slotCounts[selectedSlot]) {
                        ++scrollOffset;
                    } else if (selectedIndex + 3 < 6 && selectedIndex + (scrollOffset + 1) * 3 < slotCounts[selectedSlot]) {
                        selectedIndex += 3;
                    }
                } else if (actionOpen) {
                    actionIndex = 1;
                } else if (slotFocused) {
                    ++selectedSlot;
                    if (selectedSlot > 3) {
                        selectedSlot = 0;
                    }
                }
            }
            BattleScene.resetScroll();
        } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
            if (confirmOpen) {
                if (confirmIndex == 0) {
                    confirmPressed = true;
                } else if (confirmIndex == 1) {
                    confirmIndex = 0;
                    confirmOpen = false;
                    confirmPressed = false;
                    subMenuOpen = false;
                    subIndex = 0;
                }
            } else if (errorShown) {
                errorShown = false;
            } else if (infoShown) {
                infoShown = false;
                actionIndex = 0;
            } else if (!slotFocused) {
                slotFocused = true;
            } else if (slotFocused && !actionOpen && !listOpen) {
                actionOpen = true;
            } else if (actionOpen && !listOpen) {
                if (actionIndex == 0) {
                    listOpen = true;
                }
                if (actionIndex == 1) {
                    unequipRequested = true;
                    actionIndex = 0;
                }
            } else if (listOpen && !subMenuOpen) {
                if (Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]] > 0) {
                    subMenuOpen = true;
                }
            } else if (subMenuOpen) {
                // The menu closes before the request is handled. The equip itself happens on the
                // next draw, and the discard waits for the confirm dialog.
                if (subIndex == 0) {
                    equipRequested = true;
                }
                if (subIndex == 1) {
                    confirmOpen = true;
                }
                subMenuOpen = false;
            }
            BattleScene.resetScroll();
        } else if (GameCanvas.isKeyPressed(16390)) {
            if (confirmOpen) {
                confirmIndex = 0;
                confirmOpen = false;
                confirmPressed = false;
                subMenuOpen = false;
                subIndex = 0;
            } else if (errorShown) {
                errorShown = false;
            } else if (infoShown) {
                infoShown = false;
            } else if (subMenuOpen) {
                subMenuOpen = false;
                subIndex = 0;
            } else if (listOpen) {
                listOpen = false;
                selectedIndex = 0;
                scrollOffset = 0;
                showCompare = false;
            } else if (slotFocused && actionOpen) {
                actionOpen = false;
                actionIndex = 0;
            } else {
                // Leaves the screen and resets the slot, unit and scroll. needRefresh makes the
                // next visit regroup the inventory.
                MainMenuScreen.setState(-1);
                selectedSlot = 0;
                needRefresh = true;
                heroIndex = 0;
                scrollOffset = 0;
                selectedSlot = 0;
                BattleScene.resetScroll();
            }
        }
    }

    /**
     * Touch handling runs after painting, and only when GameCanvas.touchDisabled is false. Only the
     * topmost open layer takes taps, while the unit arrows and the two corner buttons are checked
     * on every call.
     */
    public void handleClicks(Graphics g) {
        // The flags set here are acted on by the next drawEquipPanel call, since this runs at the
        // end of the current one.
        if (!GameCanvas.touchDisabled) {
            // 红色
            g.setColor(0xff0000);
            if (infoShown) {
                // This matches the info panel drawn in drawEquipPanel. setRect takes left, top,
                // right and bottom edges.
                setRect(rect, (GameCanvas.width - infoWidth) / 2,
                        offsetY + (220 - infoHeight) / 2,
                        (GameCanvas.width - infoWidth) / 2 + infoWidth,
                        offsetY + (220 - infoHeight) / 2 + infoHeight);
                if (GameCanvas.isTouched(rect)) {
                    infoShown = false;
                }
            } else if (errorShown) {
                // 错误消息区域
                setRect(rect, offsetX + (200 - errorMessages[0].length() * 2 * charWidth) / 2,
                        offsetY + 88,
                        offsetX + (200 - errorMessages[0].length() * 2 * charWidth) / 2 + errorMessages[0].length() * 2 * charWidth,
                        offsetY + 88 + 44);
                if (GameCanvas.isTouched(rect)) {
                    errorShown = false;
                }
            } else if (confirmOpen) {
                // 确定、取消
                for (int opt = 0; opt < 2; ++opt) {
                    // Each hit box is two characters wide. With two-character labels, option 0
                    // starts at (200 - 4 * charWidth - 4 * margin) / 2, and option 1 starts 2 *
                    // charWidth + 4 * margin further right.
                    setRect(rect, offsetX + (200 - confirmLabels[opt].length() * 2 * charWidth - margin * 4) / 2 + (confirmLabels[opt].length() * charWidth + margin * 4) * opt,
                            offsetY + (220 - fontHeight) / 2,
                            offsetX + (200 - confirmLabels[opt].length() * 2 * charWidth - margin * 4) / 2 + (confirmLabels[opt].length() * charWidth + margin * 4) * opt + charWidth * 2,
                            offsetY + (220 - fontHeight) / 2 + fontHeight);
                    if (GameCanvas.isTouched(rect)) {
                        // The first tap on an option selects it, and a second tap on the selected
                        // option activates it. The same pattern is used for the menus, the grid
                        // and the slots.
                        if (opt != confirmIndex) {
                            confirmIndex = opt;
                        } else {
                            if (opt == 0) {
                                confirmPressed = true;
                            }
                            if (opt == 1) {
                                confirmIndex = 0;
                                confirmOpen = false;
                                confirmPressed = false;
                                subMenuOpen = false;
                                subIndex = 0;
                            }
                        }
                    }
                }
            } else if (subMenuOpen) {
                // 装备、丢弃
                for (int opt = 0; opt < 2; ++opt) {
                    // Subtraction binds tighter than the shift, so (200 - 50) >> 1 = 75. These
                    // rows match the equip/discard list box drawn at the vertical centre of the
                    // 220-pixel frame.
                    setRect(rect, offsetX + (200 - subMenuWidth >> 1),
                            offsetY + (220 - subMenuItemHeight * 2 >> 1) + subMenuItemHeight * opt,
                            offsetX + (200 - subMenuWidth >> 1) + subMenuWidth,
                            offsetY + (220 - subMenuItemHeight * 2 >> 1) + subMenuItemHeight * (1 + opt));
                    if (GameCanvas.isTouched(rect)) {
                        if (opt != subIndex) {
                            subIndex = opt;
                        } else {
                            if (subIndex == 0) {
                                equipRequested = true;
                            }
                            if (subIndex == 1) {
                                confirmOpen = true;
                            }
                            subMenuOpen = false;
                        }
                    }
                }
            } else if (listOpen) {
                // This y value equals infoY + 1, the top of the candidate grid drawn in
                // drawEquipPanel, using three columns.
                int hit = findGridIndex(g, GameCanvas.centerX + 5, offsetY + headerHeight + 26 + (glyphHeight + 1) * 6, 80, detailBoxHeight, 2, GRID_COLUMNS);
                // A tap on an empty cell, or on one past slotCounts, is ignored.
                if (hit != -1 && Unit.itemCounts[slotCandidates[selectedSlot][hit + scrollOffset * GRID_COLUMNS]] > 0
                        && hit + scrollOffset * GRID_COLUMNS < slotCounts[selectedSlot]) {
                    if (hit != selectedIndex) {
                        selectedIndex = hit;
                    } else {
                        subMenuOpen = true;
                    }
                }
                // This uses cursorFieldHeight as reset at the start of each draw (glyphHeight * 4
                // + 5), not the field's initial value.
                int slotRawY = insets[3] + bounds[3] + cursorFieldHeight + margin * 7;
                scrollOffset = getTouchedIndex(190, slotRawY, 50, scrollOffset, ceilDiv(slotCounts[selectedSlot], GRID_COLUMNS) - 2);
            } else if (actionOpen) {
                // 装备、卸下
                for (int opt = 0; opt < 2; ++opt) {
                    // These are the same rows as the equip/unequip list box drawn at offsetY + 73.
                    setRect(rect, offsetX + (200 - subMenuWidth >> 1),
                            offsetY + 73 + subMenuItemHeight * opt,
                            offsetX + (200 - subMenuWidth >> 1) + subMenuWidth,
                            offsetY + 73 + subMenuItemHeight * (1 + opt));
                    if (GameCanvas.isTouched(rect)) {
                        if (actionIndex != opt) {
                            actionIndex = opt;
                        } else {
                            if (actionIndex == 0) {
                                //（装备、卸下）
                                listOpen = true;
                            }
                            if (actionIndex == 1) {
                                unequipRequested = true;
                                actionIndex = 0;
                                actionOpen = false;
                            }
                        }
                    }
                }
            } else if (!actionOpen) {
                // 四个装备栏
                for (int slot = 0; slot < 4; ++slot) {
                    // The hit box covers only the slot icon cell, not the name button drawn beside
                    // it.
                    setRect(rect, slotPositions[slot << 1], slotPositions[(slot << 1) + 1],
                            slotPositions[slot << 1] + cellSize[2],
                            slotPositions[(slot << 1) + 1] + cellSize[3]);

                    if (GameCanvas.isTouched(rect)) {
                        // The first tap on a slot selects it, and a second tap on the same slot
                        // opens the equip/unequip menu.
                        if (!slotFocused) {
                            slotFocused = true;
                        } else if (slotFocused) {
                            if (selectedSlot != slot) {
                                selectedSlot = slot;
                                BattleScene.resetScroll();
                            } else if (selectedSlot == slot) {
                                actionOpen = true;
                            }
                        }
                    }
                }
            }
            //左右切换人物
            setRect(rect, offsetX + 100 + 5, offsetY + headerHeight + 8, offsetX + 100 + 15, offsetY + headerHeight + 18);
            if (GameCanvas.isTouched(rect)) {
                --heroIndex;
                if (heroIndex < 0) {
                    heroIndex = Unit.unitCounts[0] - 1;
                }
            }
            setRect(rect, offsetX + 200 - 20 - 5, offsetY + headerHeight + 8, offsetX + 200 - 15, offsetY + headerHeight + 18);
            if (GameCanvas.isTouched(rect)) {
                ++heroIndex;
                if (heroIndex >= Unit.unitCounts[0]) {
                    heroIndex = 0;
                }
            }

            // 确定按钮
            setRect(rect, offsetX + 20, GameCanvas.height - 20 - offsetY, offsetX + 40, GameCanvas.height - offsetY);
            if (GameCanvas.isTouched(rect)) {
                if (confirmOpen) {
                    if (confirmIndex == 0) {
                        confirmPressed = true;
                    } else if (confirmIndex == 1) {
                        confirmIndex = 0;
                        confirmOpen = false;
                        confirmPressed = false;
                        subMenuOpen = false;
                        subIndex = 0;
                    }
                } else if (errorShown) {
                    errorShown = false;
                } else if (infoShown) {
                    infoShown = false;
                    actionIndex = 0;
                } else if (!slotFocused) {
                    slotFocused = true;
                } else if (slotFocused && !actionOpen && !listOpen) {
                    actionOpen = true;
                } else if (actionOpen && !listOpen) {
                    if (actionIndex == 0) {
                        listOpen = true;
                    }
                    if (actionIndex == 1) {
                        unequipRequested = true;
                        actionIndex = 0;
                    }
                } else if (listOpen && !subMenuOpen) {
                    if (Unit.itemCounts[slotCandidates[selectedSlot][selectedIndex + scrollOffset * 3]] > 0) {
                        subMenuOpen = true;
                    }
                } else if (subMenuOpen) {
                    if (subIndex == 0) {
                        equipRequested = true;
                    }
                    if (subIndex == 1) {
                        confirmOpen = true;
                    }
                    subMenuOpen = false;
                }
                BattleScene.resetScroll();
            }
            // The lower-right corner button repeats the keyboard back chain, including leaving the
            // screen at the top level.
            setRect(rect, GameCanvas.width - 40 - offsetX, GameCanvas.height - 20 - offsetY, GameCanvas.width - 20 - offsetX, GameCanvas.height - offsetY);
            if (GameCanvas.isTouched(rect)) {
                if (confirmOpen) {
                    confirmIndex = 0;
                    confirmOpen = false;
                    confirmPressed = false;
                    subMenuOpen = false;
                    subIndex = 0;
                } else if (errorShown) {
                    errorShown = false;
                } else if (infoShown) {
                    infoShown = false;
                } else if (subMenuOpen) {
                    subMenuOpen = false;
                    subIndex = 0;
                } else if (listOpen) {
                    listOpen = false;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    showCompare = false;
                } else if (slotFocused && actionOpen) {
                    actionOpen = false;
                    actionIndex = 0;
                } else {
                    // 返回主页面
                    MainMenuScreen.setState(-1);
                    selectedSlot = 0;
                    needRefresh = true;
                    heroIndex = 0;
                    scrollOffset = 0;
                    selectedSlot = 0;
                    BattleScene.resetScroll();
                }
            }
        }
    }
}// end class
