/*
 * Draws and runs the bag window for the team-0 unit at heroIndex, plus a separate sell window, as
 * a per-frame immediate-mode UI. drawBagScreen paints the header, tab column, item grid and
 * whichever dialog the state flags select, then applies pending use, discard and compare actions
 * and finally calls handleClicks for touch input. handleInput handles keys and only changes the
 * same flags and cursors, so its effects show up on the next drawBagScreen call. The flags move in
 * a chain: openTab gives the grid focus, showSubMenu opens the option list, subConfirmed commits
 * an option, which sets useRequested or confirmOpen, and actionConfirmed finishes a discard.
 * drawSellScreen keeps its own list and quantity dialog but shares pageOffset, gridCursor,
 * confirmOpen and buttonSelection with the bag code.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen: getInstance builds it once, so cursor, tab and flag values carry over from one
 * call to the next unless the code resets them explicitly.
 */
public class ItemBagScreen extends UiRenderer {
	private static ItemBagScreen instance = null;
	/**
	 * Item indexes shown in the bag grid, filled by refreshItemList. Cell i of the current page
	 * maps to entry gridCursor + pageOffset * 5.
	 */
	static int[] itemIndexes = new int[100];
	/**
	 * Entries 0 to 5 label the six stats in the compare dialog, in attrIndexes order. Entries 7
	 * and 8 head its upper and lower panels.
	 */
	String[] attrLabels = {"体力:", "真气:", "攻击:", "防御:", "暴击:", "攻速:", "等级：", "当前已装备属性", "对比装备属性"};

	/**
	 * Options shown for items whose category (record field 10) is below 4. Their order matches
	 * subSelection: 0 use, 1 discard, 2 compare.
	 */
	String[] useDiscardCompareOptions = {"使用", "丢弃", "比较"};

	/**
	 * Options for category 4 and up, and for every item in tab 2. These lists have no compare
	 * entry.
	 */
	String[] useDiscardOptions = {"使用", "丢弃"};

	/**
	 * Entry 0 is overwritten with a failure reason before showMessage is set, so it keeps the last
	 * reason used. Entry 1 is drawn only when canUse is false.
	 */
	String[] useResultMessages = {"不能使用", "已学该技能"};

	/**
	 * Indexes 0 to 2 are the general, level and unit-mismatch reasons. When both the level and
	 * unit checks fail, 1 and 2 are joined.
	 */
	String[] useFailReasons = {"不能使用该物品", "等级不足", "英雄不符"};

	String helpText = "左、右键进行角色选择,上、下键进行物品栏切换,按确定键选择物品。";
	/**
	 * Amounts shown in the restore popup, clamped to the missing HP and qi. The value actually
	 * passed to the unit is not clamped here.
	 */
	int hpBonus = 0;
	int qiBonus = 0;
	/**
	 * Counts frames while the restore popup is visible and is reset after it passes 50.
	 */
	int bonusMsgTimer = 0;
	boolean showBonusMsg = false;

	/**
	 * Maps an equipment category (record field 10, 0 to 3) to the stats slot that holds the
	 * equipped item id. For example, category 1 reads and writes stats[4].
	 */
	int[] equipSlotMap = {2, 4, 3, 5};
	/**
	 * Record field offsets compared in the compare dialog. They are the first six fields of each
	 * 14-entry item record.
	 */
	int[] attrIndexes = {0, 1, 2, 3, 4, 5};

	final String bagTitle = "行囊";

	/**
	 * Entries 0 to 2 are drawn for the selected tab row and entries 3 to 5 for the other rows, so
	 * row i uses label i or i + 3.
	 */
	String[] tabLabels = {"\u5986", "\u8ba4", "\u8981", "\u649e", "\u5203", "\u59da"};

	/**
	 * Rows scrolled past. An entry index is gridCursor + pageOffset * 5 in the bag and gridCursor
	 * + pageOffset * sellColumns in the sell grid.
	 */
	int pageOffset = 0;
	final int tabCount = 3;
	final int gridCols = 5;
	int panelGap = 7;
	int buttonWidth = 50;
	int buttonHeight = 20;
	/**
	 * Layout inside the fixed 200 by 220 window. The right list panel takes what the tab column
	 * leaves, minus 15px for the scroll bar at offsetX + 185.
	 */
	int leftPanelWidth = glyphWidth * 2 + 10;
	int rightPanelWidth = (200 - leftPanelWidth - 15);
	/**
	 * Fits the three tab rows, each glyphHeight + 4 tall with a 2px gap, plus padding. The bottom
	 * description panel gets what is left of the 220px window after this height and a fixed 105.
	 */
	int listPanelHeight = (glyphHeight + 4) * 3 + 10;
	int bottomPanelHeight = 220 - listPanelHeight - 105;
	/**
	 * Placeholder only: the constructor replaces it with the compare dialog height.
	 */
	int detailPanelHeight = fontHeight * 2;
	/**
	 * Index into the option list drawn by drawListBox. drawBagScreen reads it directly as 0 use, 1
	 * discard, 2 compare.
	 */
	int subSelection = 0;
	int headerOffset = 0;
	int rowCount = 0;
	final int subUse = 0;
	final int subDiscard = 1;
	final int subCompare = 2;

	/**
	 * When true, the next drawBagScreen call rebuilds itemIndexes first. It is set again when the
	 * screen is left, so reopening rescans the bag.
	 */
	boolean needsRefresh = true;
	boolean showSubMenu = false;
	boolean subConfirmed = false;
	boolean useRequested = false;
	boolean showMessage = false;
	/**
	 * Shared by the discard confirmation here and the sale confirmation in drawSellScreen. While
	 * it is set, left and right keys choose buttonSelection 0 or 1.
	 */
	boolean confirmOpen = false;
	boolean actionConfirmed = false;
	/**
	 * Picks which useResultMessages entry the message box draws: entry 0 when true, entry 1
	 * otherwise.
	 */
	boolean canUse = true;
	/**
	 * -1 means the tab column has focus. Otherwise it holds the tab whose grid has focus; only
	 * tabs 0 and 2 open the option list.
	 */
	int openTab = -1;
	/**
	 * Drives refreshItemList: 0 lists categories other than 4 and 5, 1 lists category 5, and 2
	 * lists category 4.
	 */
	int tabSelection = 0;
	/**
	 * Cell within the visible page: 0 to 14 for the 3 by 5 bag grid, 0 to 20 for the 3 by 7 sell
	 * grid.
	 */
	int gridCursor = 0;
	int buttonSelection = 0;
	final int rowPad = 15;
	int itemCount = 0;
	int titleHeight;

	/**
	 * One slot per possible item id, filled with the ids of sellable items. A 0 entry marks an
	 * empty cell.
	 */
	int[] sellSlots = new int[Unit.itemCounts.length];
	int sellCount = 0;
	boolean sellNeedsRefresh = true;
	boolean quantityDialogOpen = false;
	int sellDialogWidth = GameCanvas.width / 2;
	/**
	 * Room for three text rows (name, quantity, total price) with margins between them.
	 */
	int sellDialogHeight = (margin * 6 + fontHeight * 3);
	/**
	 * Recomputed on every drawSellScreen call from the title height.
	 */
	int listHeight = 60;
	int sellPad = 20;
	int sellQuantity = 1;
	final int sellGroupCount = 3;
	int sellColumns = 7;
	int sellRows = 3;
	/**
	 * Equals sellRows * sellColumns, that is 3 * 7 = 21 cells per page.
	 */
	int sellVisibleCount = 21;
	String sellHint = "请选择需要贩卖的物品";
	String priceLabel = "价格：";


	int[] unusedCounts = new int[6];
	private ItemBagScreen() {
		// Sizes the compare dialog: two blocks of three (fontHeight + margin) rows, plus six
		// margins of padding.
		detailPanelHeight = (fontHeight + margin) * 6 + margin * 6;
	}

	/**
	 * Creates the instance on the first call; later calls return the same object.
	 */
	public static ItemBagScreen getInstance() {
		if (instance == null) {
			instance = new ItemBagScreen();
		}
		return instance;
	}

	@Override
	public void paint(Graphics graphics) {
		drawBagScreen(graphics);
	}

	/**
	 * Order matters. Layout and item list come first, then the cursor clamp, then dialogs. Actions
	 * flagged by input are applied after drawing, and touch is read last, so a tap takes effect on
	 * the next frame.
	 */
	public void drawBagScreen(Graphics graphics) {
		graphics.setFont(GameCanvas.font);
		// Re-read every frame, so a heroIndex change made by input shows up immediately.
		selectedUnit = Unit.unitsByTeam[0][heroIndex];
		// computeBounds fills insets for frame 53. insets[3] becomes titleHeight, and the body
		// panel is shortened by twice that.
		BattleScene.uiSheet.computeBounds(insets, 53);
		titleHeight = insets[3];
		drawWindowFrame(graphics, offsetX - 7, offsetY, 214, 220);
		BattleScene.textRenderers[3].drawText(bagTitle, graphics, GameCanvas.centerX, offsetY, 17);
		drawPanel(graphics, 7292440, offsetX, offsetY + titleHeight, 200, 220 - (titleHeight << 1), 4);
		BattleScene.unitIconSheet.drawFrame(graphics, selectedUnit.typeId, offsetX + 5, offsetY + titleHeight + 5, false);
		int i = 60;
		int j = 7;
		// Fill percentage uses integer division, e.g. stats[9] 45 of stats[10] 90 gives 50. The
		// second gauge does the same with stats[13] over stats[14].
		drawGauge(graphics, 11274259, offsetX + 26, offsetY + titleHeight + 10, i, j, selectedUnit.stats[9] * 100 / selectedUnit.stats[10]);
		drawGauge(graphics, 761584, offsetX + 26, offsetY + titleHeight + 10 + j, i, j, selectedUnit.stats[13] * 100 / selectedUnit.stats[14]);
		BattleScene.textRenderers[4].drawText("" + selectedUnit.stats[9] + "/" + selectedUnit.stats[10], graphics, offsetX + 30, offsetY + titleHeight + 10, 0);
		BattleScene.textRenderers[4].drawText("" + selectedUnit.stats[13] + "/" + selectedUnit.stats[14], graphics, offsetX + 30, offsetY + titleHeight + 10 + j, 0);
		graphics.setColor(13480837);
		graphics.fillRect(offsetX + 100, offsetY + titleHeight + 6, 90, glyphHeight + 4);
		graphics.setColor(0);
		graphics.drawRect(offsetX + 100, offsetY + titleHeight + 6, 90, glyphHeight + 4);
		// With a single team member arrowPulse is reset every frame. The arrows then stay at the
		// 5px offset instead of alternating with 6px.
		if (Unit.unitCounts[0] == 1) {
			arrowPulse = 0;
		}
		// arrowPulse cycles from 0 to 4 once per frame. Values 0 and 1 draw the arrows at 5px and 2
		// to 4 at 6px, which makes them pulse.
		if (arrowPulse < 2) {
			BattleScene.uiSheet.drawFrame(graphics, 4, offsetX + 100 + 5, offsetY + titleHeight + 8, false);
			BattleScene.uiSheet.drawFrame(graphics, 4, offsetX + 200 - 10 - 5, offsetY + titleHeight + 8, true);
			arrowPulse++;
		} else {
			BattleScene.uiSheet.drawFrame(graphics, 4, offsetX + 100 + 6, offsetY + titleHeight + 8, false);
			BattleScene.uiSheet.drawFrame(graphics, 4, offsetX + 200 - 10 - 6, offsetY + titleHeight + 8, true);
			arrowPulse++;
			if (arrowPulse > 4) {
				arrowPulse = 0;
			}
		}

		// stats[7] indexes BattleScene.texts. The same entry prefixes the restore popup lines.
		BattleScene.textRenderers[3].drawText("" + BattleScene.texts[selectedUnit.stats[7]], graphics, offsetX + 200 - 10 - 45, offsetY + titleHeight + 8, 17);
		graphics.setColor(13343040);
		graphics.fillRoundRect(offsetX + 5, offsetY + titleHeight + 28, leftPanelWidth, listPanelHeight, 5, 5);
		int k = offsetY + titleHeight + 30;
		// Rows are spaced glyphHeight + 6 apart. handleClicks uses the same geometry for its tab
		// hit tests.
		for (i = 0; i < 3; i++) {
			graphics.setColor(16440745);
			graphics.fillRect(offsetX + 7, k + i * (glyphHeight + 6), leftPanelWidth - 5, glyphHeight + 4);
			graphics.setColor(5251333);
			graphics.drawRect(offsetX + 7, k + i * (glyphHeight + 6), leftPanelWidth - 5, glyphHeight + 4);
			if (tabSelection == i) {
				BattleScene.textRenderers[3].drawText("" + tabLabels[i], graphics, offsetX + 9, k + i * (glyphHeight + 6) + 2, 0);
			} else {
				BattleScene.textRenderers[3].drawText("" + tabLabels[i + 3], graphics, offsetX + 9, k + i * (glyphHeight + 6) + 2, 0);
			}
		}

		graphics.setColor(9398825);
		graphics.fillRect(offsetX + leftPanelWidth + 5, offsetY + titleHeight + 28, rightPanelWidth, listPanelHeight);
		graphics.setColor(3615505);
		graphics.fillRect(offsetX + 5, offsetY + titleHeight + 30 + listPanelHeight, 188, bottomPanelHeight);
		graphics.setColor(0);
		graphics.drawRect(offsetX + 5, offsetY + titleHeight + 30 + listPanelHeight, 188, bottomPanelHeight);
		if (needsRefresh) {
			refreshItemList();
			needsRefresh = false;
		}

		if (itemCount >= 0) {
			// Keeps the cursor on a real entry after the list shrinks. For example, with itemCount
			// 12, pageOffset 1 and cursor 10, entry 15 is past the end, so the cursor becomes 12 -
			// 5 - 1 = 6 (entry 11).
			if ((gridCursor + pageOffset * 5) >= itemCount) {
				gridCursor = itemCount - pageOffset * 5 - 1;
				if (gridCursor < 0) {
					gridCursor = 0;
				}
			}
			drawItemGrid(graphics, itemIndexes, itemCount, offsetX + leftPanelWidth + 5, offsetY + titleHeight + 28, rightPanelWidth, listPanelHeight, 3, 5, pageOffset, gridCursor);
			// Once a grid has focus, the panel shows the item's texts; before that it shows the
			// help line.
			if (openTab >= 0) {
				graphics.setColor(16580532);
				// Record fields 6 and 7 index BattleScene.texts. The "r" and ":g" pieces are
				// passed to drawWrappedText as part of the string.
				BattleScene.drawWrappedText(graphics, "r" + BattleScene.texts[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 6]] + ":g" + BattleScene.texts[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 7]], offsetX + 8, offsetY + titleHeight + 32 + listPanelHeight, 185, bottomPanelHeight - 6, 16777215, true);
			} else {
				graphics.setColor(16777215);
				BattleScene.drawWrappedText(graphics, helpText, offsetX + 8, offsetY + titleHeight + 32 + listPanelHeight, 185, bottomPanelHeight - 6, 16777215, true);
			}
		}

		// The range is rowCount - 3 and goes negative when fewer than three rows exist.
		drawScrollBar(graphics, offsetX + 200 - 15, offsetY + titleHeight + 28, listPanelHeight, pageOffset, rowCount - 3, 1);
		if (showSubMenu) {
			if (openTab == 0) {
				// Equipment categories (below 4) get the three-option list with compare. Higher
				// categories get only use and discard.
				if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10] < 4) {
					drawListBox(graphics, useDiscardCompareOptions, offsetX + (200 - buttonWidth) / 2, offsetY + (220 - buttonHeight * 3) / 2, buttonWidth, buttonHeight, 3, subSelection);
				} else {
					drawListBox(graphics, useDiscardOptions, offsetX + (200 - buttonWidth) / 2, offsetY + (220 - buttonHeight * 2) / 2, buttonWidth, buttonHeight, 2, subSelection);
				}
			}
			if (openTab == 2) {
				drawListBox(graphics, useDiscardOptions, offsetX + (200 - buttonWidth) / 2, offsetY + (220 - buttonHeight * 2) / 2, buttonWidth, buttonHeight, 2, subSelection);
			}
		}
		// Option 0 sets useRequested, which is handled further down in the same frame. Option 1
		// opens the discard confirmation. Option 2 redraws the compare dialog on every frame while
		// subConfirmed stays set.
		if (subConfirmed) {
			if (subSelection == 0) {
				useRequested = true;
			} else if (subSelection == 1) {
				confirmOpen = true;
			} else {
				// Upper panel: the stats of the item already in the matching slot. Lower panel:
				// per-stat gaps between that item and the selected one.
				BattleScene.drawFrame(graphics, offsetX, offsetY + (220 - detailPanelHeight) / 2, 200, detailPanelHeight, 16580532, 1);

				graphics.setColor(13409101);
				graphics.fillRect(offsetX + margin * 2, offsetY + (220 - detailPanelHeight) / 2 + margin * 2, 200 - margin * 4, (fontHeight + margin) * 3);
				graphics.fillRect(offsetX + margin * 2, offsetY + (220 - detailPanelHeight) / 2 + margin * 4 + (fontHeight + margin) * 3, 200 - margin * 4, (fontHeight + margin) * 3);

				graphics.setColor(7292440);
				graphics.fillRect(offsetX + margin * 2, offsetY + (220 - detailPanelHeight) / 2 + margin * 2, 200 - margin * 4, fontHeight + margin);
				graphics.fillRect(offsetX + margin * 2, offsetY + (220 - detailPanelHeight) / 2 + margin * 4 + (fontHeight + margin) * 3, 200 - margin * 4, fontHeight + margin);

				graphics.setColor(16580532);
				graphics.drawString("" + attrLabels[7], offsetX + margin * 3, offsetY + (220 - detailPanelHeight) / 2 + margin * 3, 0);
				graphics.drawString("" + attrLabels[8], offsetX + margin * 3, offsetY + (220 - detailPanelHeight) / 2 + margin * 5 + (fontHeight + margin) * 3, 0);

				int tmpA = 0;
				int tmpB = 0;

				// Six stats laid out in two rows of three. Column is idx % 3 and row is 1 + idx /
				// 3, so idx 4 lands in column 1, row 2.
				for (int idx = 0; idx < attrIndexes.length; idx++) {
					BattleScene.textRenderers[3].drawText("" + attrLabels[idx], graphics, offsetX + margin * 3 + (200 - margin * 4) / 3 * (idx % 3), offsetY + (220 - detailPanelHeight) / 2 + margin * 4 + fontHeight * (1 + idx / 3), 0);
					short curValue;
					// The equipped item id comes from stats[equipSlotMap[category]], and its
					// record field attrIndexes[idx] is shown.
					BattleScene.textRenderers[3].drawText("" + (curValue = GameData.itemData[selectedUnit.stats[equipSlotMap[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10]]] * 14 + attrIndexes[idx]]), graphics, offsetX + margin * 3 + (200 - margin * 4) / 3 * (idx % 3) + glyphWidth * 3, offsetY + (220 - detailPanelHeight) / 2 + margin * 4 + fontHeight * (1 + idx / 3) + 2, 0);

					BattleScene.textRenderers[3].drawText("" + attrLabels[idx], graphics, offsetX + margin * 3 + (200 - margin * 4) / 3 * (idx % 3), offsetY + (220 - detailPanelHeight) / 2 + margin * 6 + (fontHeight + margin) * 3 + fontHeight * (1 + idx / 3), 0);
					short baseValue;
					// Only the size of the gap is shown, with no sign. For example, equipped
					// attack 12 against the selected item's 9 shows 3.
					BattleScene.textRenderers[3].drawText("" + abs((baseValue = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + attrIndexes[idx]]) - curValue), graphics, offsetX + margin * 3 + (200 - margin * 4) / 3 * (idx % 3) + glyphWidth * 3, offsetY + (220 - detailPanelHeight) / 2 + margin * 6 + (fontHeight + margin) * 3 + fontHeight * (1 + idx / 3) + 2, 0);
				}
			}
			showSubMenu = false;
		}
		if (confirmOpen) {
			drawConfirmDialog(graphics, buttonSelection);
			if (actionConfirmed) {
				// Discard clears the whole stack, not one unit.
				Unit.itemCounts[itemIndexes[gridCursor + pageOffset * 5]] = 0;
				// If the discarded item was the last entry, the cursor steps back one cell. If it
				// was already at cell 0, the grid is left (openTab -1) and the tab list gets
				// focus again.
				if ((gridCursor + pageOffset * 5) == itemCount - 1 && Unit.itemCounts[itemIndexes[gridCursor + pageOffset * 5]] == 0) {
					gridCursor--;
					if (gridCursor < 0) {
						gridCursor = 0;
						openTab = -1;
					}
				}
				// Clearing these flags ends the discard chain. The rebuild then drops the emptied
				// entry from itemIndexes.
				subConfirmed = false;
				confirmOpen = false;
				actionConfirmed = false;
				refreshItemList();

				subSelection = 0;
			}
		}
		if (useRequested) {
			// Categories below 4 are equipped into a stats slot; category 4 is consumed.
			if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10] < 4) {
				// The item can be used if field 12 names this unit's id or is -1 (any unit). Field
				// 13 must not exceed stats[0]; that check is skipped whenever BattleScene.hasSaved is
				// set.
				if ((GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] == selectedUnit.typeId || GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] == -1) && (BattleScene.hasSaved || GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] <= selectedUnit.stats[0])) {
					// A slot value of 0 or less means nothing is equipped there, so the item
					// simply moves from the bag into the slot.
					if (selectedUnit.stats[equipSlotMap[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10]]] <= 0) {
						selectedUnit.stats[equipSlotMap[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10]]] = (short) itemIndexes[gridCursor + pageOffset * 5];
						Unit.itemCounts[itemIndexes[gridCursor + pageOffset * 5]]--;
					} else {
						// Otherwise the equipped item is returned to the bag count before the new
						// id replaces it, so no item is lost in the swap.
						Unit.itemCounts[selectedUnit.stats[equipSlotMap[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10]]]]++;
						selectedUnit.stats[equipSlotMap[GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10]]] = (short) itemIndexes[gridCursor + pageOffset * 5];
						Unit.itemCounts[itemIndexes[gridCursor + pageOffset * 5]]--;
					}
					// Recomputes the unit's derived stats after the equipment change.
					selectedUnit.refreshStats(true, true);
				} else {
					// These three checks pick the failure text: level too low only, wrong unit
					// only, or both. The last check overrides the first two when both fail.
					if ((GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] == selectedUnit.typeId || GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] == -1) && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] > selectedUnit.stats[0]) {
						useResultMessages[0] = useFailReasons[1];
					}
					if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] <= selectedUnit.stats[0] && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] != selectedUnit.typeId && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] != -1) {
						useResultMessages[0] = useFailReasons[2];
					}
					if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] != selectedUnit.typeId && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 12] != -1 && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] > selectedUnit.stats[0]) {
						useResultMessages[0] = "" + useFailReasons[1] + "，" + useFailReasons[2];
					}
					showMessage = true;
				}
			} else if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10] == 4 && GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] != 3) {
				// Mode 0 adds fields 0 and 1 as flat amounts. For example, field 0 = 100 with HP
				// at 80 of 150 shows +70 in the popup, while addStat still receives 100.
				if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] == 0) {
					hpBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0];
					qiBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1];
					if (hpBonus > selectedUnit.stats[10] - selectedUnit.stats[9]) {
						hpBonus = selectedUnit.stats[10] - selectedUnit.stats[9];
					}
					if (qiBonus > selectedUnit.stats[14] - selectedUnit.stats[13]) {
						qiBonus = selectedUnit.stats[14] - selectedUnit.stats[13];
					}
					selectedUnit.addStat(9, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0]);
					selectedUnit.addStat(13, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1]);
				} else if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] == 1 ) {
					// Modes 1 and 2 run the same code: 9% of field 0 and 13% of field 1, rounded
					// down, passed to setStat. For example, field 0 = 500 gives 45.
					hpBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0] * 9 / 100;
					qiBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1] * 13 / 100;
					if (hpBonus > selectedUnit.stats[10] - selectedUnit.stats[9]) {
						hpBonus = selectedUnit.stats[10] - selectedUnit.stats[9];
					}
					if (qiBonus > selectedUnit.stats[14] - selectedUnit.stats[13]) {
						qiBonus = selectedUnit.stats[14] - selectedUnit.stats[13];
					}
					selectedUnit.setStat(9, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0] * 9 / 100);
					selectedUnit.setStat(13, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1] * 13 / 100);
				} else if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 13] == 2) {
					hpBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0] * 9 / 100;
					qiBonus = GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1] * 13 / 100;
					if (hpBonus > selectedUnit.stats[10] - selectedUnit.stats[9]) {
						hpBonus = selectedUnit.stats[10] - selectedUnit.stats[9];
					}
					if (qiBonus > selectedUnit.stats[14] - selectedUnit.stats[13]) {
						qiBonus = selectedUnit.stats[14] - selectedUnit.stats[13];
					}
					selectedUnit.setStat(9, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 0] * 9 / 100);
					selectedUnit.setStat(13, GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 1] * 13 / 100);
				}
				// Every consumable branch uses up exactly one unit of the item.
				Unit.itemCounts[itemIndexes[gridCursor + pageOffset * 5]]--;
				showBonusMsg = true;
			} else {
				useResultMessages[0] = useFailReasons[0];
				showMessage = true;
			}
			// After any use attempt the list is rebuilt and the cursor, page and menus reset. This
			// is because the used item may have left the list; an empty list leaves the grid.
			refreshItemList();
			// An emptied list hands focus back to the tab column.
			if (itemCount == 0) {
				openTab = -1;
			}
			gridCursor = 0;
			subSelection = 0;
			pageOffset = 0;
			showSubMenu = false;
			subConfirmed = false;
			useRequested = false;
		}
		// Drawn for about 51 frames, after which the flag and timer are reset.
		if (showBonusMsg) {
			drawPanel(graphics, 16777215, offsetX + (200 - 8 * charWidth - margin * 4) / 2, offsetY + (220 - fontHeight - margin * 4) / 2, 8 * charWidth + margin * 4, (fontHeight << 1) + margin * 5, 1);
			graphics.setColor(16711680);
			graphics.drawString("" + BattleScene.texts[selectedUnit.stats[7]] + "生命+" + hpBonus, GameCanvas.centerX, offsetY + (220 - fontHeight) / 2, 17);
			graphics.drawString("" + BattleScene.texts[selectedUnit.stats[7]] + "真气+" + qiBonus, GameCanvas.centerX, offsetY + (220 - fontHeight) / 2 + fontHeight + margin, 17);
			bonusMsgTimer++;
			if (bonusMsgTimer > 50) {
				showBonusMsg = false;
				bonusMsgTimer = 0;
			}
		}
		// Redrawn every frame until a confirm or back key clears showMessage. While it is up,
		// heroIndex and subSelection are forced to 0 each frame.
		if (showMessage) {
			int tmpA = 133;
			int tmpB = 36;
			BattleScene.drawFrame(graphics, offsetX + (200 - tmpA) / 2, offsetY + (220 - tmpB) / 2, tmpA, tmpB, 16580532, 1);
			graphics.setColor(5251333);
			if (canUse) {
				// Centered by estimating the text width as charWidth times the string length.
				graphics.drawString(useResultMessages[0], offsetX + (200 - charWidth * useResultMessages[0].length()) / 2, offsetY + (220 - fontHeight) / 2, 0);
			} else {
				graphics.drawString(useResultMessages[1], offsetX + (200 - charWidth * useResultMessages[1].length()) / 2, offsetY + (220 - fontHeight) / 2, 0);
			}
			heroIndex = subSelection = 0;
			showSubMenu = false;
			subConfirmed = false;
			useRequested = false;
		}
		// The gold icon and the amount box sit just below the description panel.
		BattleScene.uiSheet.drawFrame(graphics, 26, offsetX + 200 - 95, offsetY + titleHeight + 31 + listPanelHeight + bottomPanelHeight, false);
		drawButton(graphics, "" + Unit.gold, offsetX + 200 - 70, offsetY + titleHeight + 33 + listPanelHeight + bottomPanelHeight, 60, glyphHeight - 2, 1);
		// Touch is read after drawing, so the hit rectangles match the layout painted in this
		// frame.
		handleClicks(graphics);
	}

	/**
	 * Rebuilds itemIndexes for the current tab and recomputes rowCount. It is called on tab
	 * changes and after any use or discard.
	 */
	void refreshItemList() {
		itemCount = 0;
		// Clears every entry so stale ids from a longer earlier list don't remain past itemCount.
		for (int idx = 0; idx < itemIndexes.length; idx++) {
			itemIndexes[idx] = 0;
		}
		// item records are 14 entries wide in GameData.itemData
		if (tabSelection == 0) {
			// The scan starts at id 1, so id 0 is never listed; an equipment slot at 0 or below
			// counts as empty.
			for (int idx = 1; idx < Unit.itemCounts.length; idx++) {
				if (Unit.itemCounts[idx] != 0 && GameData.itemData[idx * 14 + 10] != 4 && Unit.itemCounts[idx] != 0 && GameData.itemData[idx * 14 + 10] != 5) {
					itemIndexes[itemCount++] = idx;
				}
			}
		} else if (tabSelection == 1) {
			for (int idx = 1; idx < Unit.itemCounts.length; idx++) {
				if (Unit.itemCounts[idx] != 0 && GameData.itemData[idx * 14 + 10] == 5) {
					itemIndexes[itemCount++] = idx;
				}
			}
		} else if (tabSelection == 2) {
			for (int idx = 1; idx < Unit.itemCounts.length; idx++) {
				if (Unit.itemCounts[idx] != 0 && GameData.itemData[idx * 14 + 10] == 4) {
					itemIndexes[itemCount++] = idx;
				}
			}
		}
		// rowCount is the number of 5-wide rows needed, for example 7 items give 2 rows. The
		// scroll bar range is rowCount - 3 because 3 rows are visible.
		rowCount = ceilDiv(itemCount, 5);
	}

	/**
	 * Rebuilds the list only when sellNeedsRefresh is set, then draws the grid, description,
	 * quantity dialog and confirmation, then handles keys and finally touch. Leaving with the back
	 * action resets paging and calls BattleScene.enterState(7).
	 */
	public void drawSellScreen(Graphics graphics) {
		Background.drawBackground(graphics);
		graphics.setFont(GameCanvas.font);
		if (sellNeedsRefresh) {
			sellCount = 0;
			for (int idx = 0; idx < sellSlots.length; idx++) {
				sellSlots[idx] = 0;
			}
			// Lists ids from 1 up to length - 2 that have a positive count and a category other
			// than 5 or 6.
			for (int idx = 1; idx < Unit.itemCounts.length - 1; idx++) {
				if (Unit.itemCounts[idx] > 0 && GameData.itemData[idx * 14 + 10] != 5 && GameData.itemData[idx * 14 + 10] != 6) {
					sellSlots[sellCount++] = (byte) idx;
				}
			}
			sellNeedsRefresh = false;
		}
		BattleScene.uiSheet.computeBounds(insets, 53);
		int titleH = insets[3];
		drawWindowFrame(graphics, offsetX - 7, offsetY, 214, 220);
		drawPanel(graphics, 7292440, offsetX, offsetY + titleH, 200, 220 - (titleH << 1), 4);
		// The list takes half of the body height minus 10, and the description panel takes 135
		// minus that.
		listHeight = (220 - (titleH << 1)) / 2 - 10;
		graphics.setColor(5251333);
		graphics.drawString(sellHint, GameCanvas.centerX, offsetY + titleH + 5, 17);
		drawPanel(graphics, 15384917, offsetX + 7, offsetY + titleH + 2 + 20, 185, listHeight, 1);
		drawItemGrid(graphics, sellSlots, sellCount, offsetX + 7, offsetY + titleH + 2 + 20, 180, listHeight, sellRows, sellColumns, pageOffset, gridCursor);
		// Range is full rows minus the three visible rows. For example, 30 items give ceilDiv(30,
		// 7) = 5 rows, so the range is 2.
		drawScrollBar(graphics, offsetX + 200 - 12, offsetY + titleH + 2 + 20, listHeight, pageOffset, (ceilDiv(sellCount, sellColumns) - sellVisibleCount / sellColumns), 0);
		int tailHeight = 135 - listHeight;
		drawPanel(graphics, 3615505, offsetX + 5, offsetY + titleH + 24 + listHeight, 190, tailHeight, 1);
		// Empty cells hold id 0, so no description is drawn for them.
		if (sellSlots[gridCursor + pageOffset * sellColumns] > 0) {
			// Unit price is record field 9 * 10 / 3 with integer division, e.g. 20 gives 66.
			BattleScene.drawWrappedText(graphics, "r" + BattleScene.texts[GameData.itemData[sellSlots[gridCursor + pageOffset * sellColumns] * 14 + 6]] + ":g回收单价：" + GameData.itemData[sellSlots[gridCursor + pageOffset * sellColumns] * 14 + 9] * 10 / 3 + "两", offsetX + 10, offsetY + titleH + 26 + listHeight, 180, tailHeight - 5, 16777215, true);
		}
		if (quantityDialogOpen) {
			drawPanel(graphics, 15384917, (GameCanvas.width - sellDialogWidth) / 2, (GameCanvas.height - sellDialogHeight) / 2, sellDialogWidth, sellDialogHeight, 1);
			graphics.setColor(5251333);
			graphics.drawString("" + BattleScene.texts[GameData.itemData[sellSlots[(gridCursor + pageOffset * sellColumns)] * 14 + 6]], (GameCanvas.width - BattleScene.texts[GameData.itemData[sellSlots[(gridCursor + pageOffset * sellColumns)] * 14 + 6]].length() * charWidth) / 2, (GameCanvas.height - sellDialogHeight) / 2 + margin, 0);
			graphics.drawString("" + sellQuantity, (GameCanvas.width - charWidth) / 2, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight, 0);
			// Total price is the rounded unit price times the quantity, e.g. 66 * 3 = 198.
			graphics.drawString(priceLabel + GameData.itemData[sellSlots[(gridCursor + pageOffset * sellColumns)] * 14 + 9] * 10 / 3 * sellQuantity + "两", GameCanvas.width / 2 - priceLabel.length() * charWidth, (GameCanvas.height - sellDialogHeight) / 2 + margin * 4 + fontHeight * 2, 0);
			BattleScene.uiSheet.drawFrame(graphics, 4, (GameCanvas.width - sellDialogWidth) / 2 + margin * 6, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight, false);
			BattleScene.uiSheet.drawFrame(graphics, 4, (GameCanvas.width - sellDialogWidth) / 2 + sellDialogWidth - margin * 6, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight, true);
		}
		if (confirmOpen) {
			// Keeps the selection within the two confirmation buttons.
			if (buttonSelection > 1) {
				buttonSelection = 0;
			}
			drawConfirmDialog(graphics, buttonSelection);
			if (actionConfirmed) {
				// The sold quantity leaves the bag and its total is added to gold. The list is
				// rebuilt on the next frame through sellNeedsRefresh.
				Unit.itemCounts[sellSlots[gridCursor + pageOffset * sellColumns]] -= sellQuantity;
				Unit.gold += GameData.itemData[sellSlots[(gridCursor + pageOffset * sellColumns)] * 14 + 9] * 10 / 3 * sellQuantity;
				quantityDialogOpen = false;
				actionConfirmed = false;
				confirmOpen = false;
				sellNeedsRefresh = true;
				sellQuantity = 1;
				// If the last entry was sold out, the cursor steps back one cell but never below
				// 0.
				if ((gridCursor + pageOffset * sellColumns) == sellCount - 1 && Unit.itemCounts[sellSlots[gridCursor + pageOffset * sellColumns]] == 0) {
					gridCursor--;
					if (gridCursor < 0) {
						gridCursor = 0;
					}
				}
			}
		}
		// In the confirmation this selects button 0, and in the quantity dialog it lowers the
		// amount to no less than 1. In the grid it moves back one item; from cell 0 it scrolls up
		// a row and lands on cell 6, e.g. item 7p becomes 7(p - 1) + 6 = 7p - 1.
		if (GameCanvas.isKeyPressed(32770)) {
			if (confirmOpen) {
				buttonSelection = 0;
			} else if (quantityDialogOpen) {
				if (sellQuantity > 1) {
					sellQuantity--;
				}
			} else {
				if (pageOffset > 0 && gridCursor == 0) {
					pageOffset--;
					gridCursor = sellColumns - 1;
				} else {
					gridCursor--;
					if (gridCursor < 0) {
						gridCursor = 0;
					}
				}
				BattleScene.resetScroll();
			}
		} else if (GameCanvas.isKeyPressed(32771)) {
			if (confirmOpen) {
				buttonSelection = 1;
			} else if (quantityDialogOpen) {
				if (Unit.itemCounts[sellSlots[gridCursor + pageOffset * sellColumns]] > sellQuantity) {
					sellQuantity++;
				}
			} else {
				if (gridCursor == sellVisibleCount - 1) {
					pageOffset++;
					gridCursor = sellVisibleCount - sellColumns;
					if (gridCursor + sellColumns * pageOffset > sellCount - 1) {
						pageOffset--;
						gridCursor = sellVisibleCount - 1;
					}
				} else {
					gridCursor++;
					if (gridCursor + sellColumns * pageOffset > sellCount - 1) {
						gridCursor--;
					}
				}
				BattleScene.resetScroll();
			}
		} else if (GameCanvas.isKeyPressed(32768)) {
			if (!confirmOpen) {
				if (pageOffset > 0 && gridCursor < sellColumns) {
					pageOffset--;
				} else {
					gridCursor -= sellColumns;
					if (gridCursor < 0) {
						gridCursor += sellColumns;
					}
				}
				BattleScene.resetScroll();
			}
		} else if (GameCanvas.isKeyPressed(32769)) {
			if (!confirmOpen) {
				if (gridCursor >= sellVisibleCount - sellColumns) {
					pageOffset++;
					if (gridCursor + sellColumns * pageOffset > sellCount - 1) {
						pageOffset--;
					}
				} else {
					gridCursor += sellColumns;
					if (gridCursor + sellColumns * pageOffset > sellCount - 1) {
						gridCursor -= sellColumns;
					}
				}
				BattleScene.resetScroll();
			}
		} else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
			if (quantityDialogOpen == false && sellSlots[gridCursor + pageOffset * sellColumns] > 0) {
				quantityDialogOpen = true;
			} else if (quantityDialogOpen && confirmOpen == false) {
				confirmOpen = true;
			} else if (confirmOpen) {
				if (buttonSelection == 0) {
					actionConfirmed = true;
				} else if (buttonSelection == 1) {
					quantityDialogOpen = false;
					actionConfirmed = false;
					confirmOpen = false;
					buttonSelection = 0;
				}
			}
		} else if (GameCanvas.isKeyPressed(16390)) {
			if (confirmOpen) {
				buttonSelection = 0;
				confirmOpen = false;
			} else if (quantityDialogOpen) {
				quantityDialogOpen = false;
				sellQuantity = 1;
			} else {
				sellQuantity = 1;
				pageOffset = 0;
				gridCursor = 0;
				sellNeedsRefresh = true;
				BattleScene.enterState(7);
			}
			BattleScene.resetScroll();
		}
		if (GameCanvas.touchDisabled == false) {
			graphics.setColor(16711680);
			// A first tap selects a button and a second tap on the same button acts on it.
			if (confirmOpen) {
				for (int btn = 0; btn < 2; btn++) {
					// Button rectangles are derived from the label length so they line up with
					// drawConfirmDialog's layout.
					setRect(rect, offsetX + (200 - buttonLabels[btn].length() * 2 * charWidth - margin * 4) / 2 + (buttonLabels[btn].length() * charWidth + margin * 4) * btn, offsetY + (220 - fontHeight) / 2, offsetX + (200 - buttonLabels[btn].length() * 2 * charWidth - margin * 4) / 2 + (buttonLabels[btn].length() * charWidth + margin * 4) * btn + charWidth * 2, offsetY + (220 - fontHeight) / 2 + fontHeight);
					if (GameCanvas.isTouched(UiRenderer.rect)) {
						if (buttonSelection != btn) {
							buttonSelection = btn;
						} else if (btn == 0) {
							actionConfirmed = true;
						} else {
							quantityDialogOpen = false;
							actionConfirmed = false;
							confirmOpen = false;
							buttonSelection = 0;
						}
					}
				}
			} else if (quantityDialogOpen) {
				// 10px hit boxes over the two arrow frames, which lower or raise sellQuantity
				// within the same limits as the keys.
				UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - sellDialogWidth) / 2 + margin * 6, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight, (GameCanvas.width - sellDialogWidth) / 2 + margin * 6 + 10, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight + 10);
				if (GameCanvas.isTouched(UiRenderer.rect)) {
					if (sellQuantity > 1) {
						sellQuantity--;
					}
				}
				UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - sellDialogWidth) / 2 + sellDialogWidth - margin * 6 - 10, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight, (GameCanvas.width - sellDialogWidth) / 2 + sellDialogWidth - margin * 6, (GameCanvas.height - sellDialogHeight) / 2 + margin * 2 + fontHeight + 10);
				if (GameCanvas.isTouched(UiRenderer.rect)) {
					if (Unit.itemCounts[sellSlots[gridCursor + pageOffset * sellColumns]] > sellQuantity) {
						sellQuantity++;
					}
				}
			} else {
				// Tapping another filled cell moves the cursor there; tapping the current cell
				// opens the quantity dialog.
				int hitIndex = findGridIndex(graphics, offsetX + 7, offsetY + titleH + 2 + 20, 180, listHeight, sellRows, sellColumns);
				if (gridCursor != hitIndex && hitIndex != -1) {
					if (sellSlots[hitIndex + pageOffset * sellColumns] > 0) {
						gridCursor = hitIndex;
					}
				} else if (gridCursor == hitIndex) {
					if (sellSlots[gridCursor + pageOffset * sellColumns] > 0) {
						quantityDialogOpen = true;
					}
				}
				// A touch on the scroll bar can set pageOffset directly.
				pageOffset = getTouchedIndex(offsetX + 200 - 12, offsetY + titleH + 2 + 20, listHeight, pageOffset, (ceilDiv(sellCount, sellColumns) - sellVisibleCount / sellColumns));
			}
			// The bottom-left soft-key area repeats the confirm-key chain, and the bottom-right
			// area further down repeats the back-key chain.
			setRect(rect, offsetX + 20, GameCanvas.height - 20 - offsetY, offsetX + 40, GameCanvas.height - offsetY);
			if (GameCanvas.isTouched(rect)) {
				if (quantityDialogOpen == false && sellSlots[gridCursor + pageOffset * sellColumns] > 0) {
					quantityDialogOpen = true;
				} else if (quantityDialogOpen && confirmOpen == false) {
					confirmOpen = true;
				} else if (confirmOpen) {
					if (buttonSelection == 0) {
						actionConfirmed = true;
					} else if (buttonSelection == 1) {
						quantityDialogOpen = false;
						actionConfirmed = false;
						confirmOpen = false;
						buttonSelection = 0;
					}
				}
			}
			setRect(rect, GameCanvas.width - 40 - offsetX, GameCanvas.height - 20 - offsetY, GameCanvas.width - 20 - offsetX, GameCanvas.height - offsetY);
			if (GameCanvas.isTouched(rect)) {
				if (confirmOpen) {
					buttonSelection = 0;
					confirmOpen = false;
				} else if (quantityDialogOpen) {
					quantityDialogOpen = false;
					sellQuantity = 1;
				} else {
					sellQuantity = 1;
					pageOffset = 0;
					gridCursor = 0;
					sellNeedsRefresh = true;
					BattleScene.enterState(7);
				}
				BattleScene.resetScroll();
			}
		}
	}

	/**
	 * Keys change only cursors and flags; drawBagScreen carries out the resulting actions on its
	 * next call.
	 */
	public void handleInput() {
		if (GameCanvas.isKeyPressed(32770)) {
			if (confirmOpen) {
				buttonSelection = 0;
			} else if (showSubMenu == false) {
				// With the grid focused, left and right move the cursor. With the tab column
				// focused, they cycle heroIndex through the team with wraparound.
				if (openTab != -1) {
					// From cell 0 on a scrolled page this goes up a row to cell 4, the previous
					// entry: 5p becomes 5(p - 1) + 4.
					if (pageOffset > 0 && gridCursor == 0) {
						pageOffset--;
						gridCursor = 4;
					} else {
						gridCursor--;
						if (gridCursor < 0) {
							gridCursor = 0;
						}
					}
				} else {
					heroIndex--;
					if (heroIndex < 0) {
						heroIndex = Unit.unitCounts[0] - 1;
					}
				}
			}
			BattleScene.resetScroll();
		} else if (GameCanvas.isKeyPressed(32771)) {
			if (confirmOpen) {
				buttonSelection = 1;
			} else if (showSubMenu == false) {
				if (openTab != -1) {
					// From cell 14 with more items left, this scrolls one row and lands on cell
					// 10: entry 5p + 14 becomes 5(p + 1) + 10 = 5p + 15.
					if (gridCursor + 5 * pageOffset < itemCount - 1 && gridCursor == 14) {
						pageOffset++;
						gridCursor = 10;
					} else {
						gridCursor++;
						if (gridCursor + 5 * pageOffset > itemCount - 1) {
							gridCursor--;
						}
					}
				} else {
					heroIndex++;
					if (heroIndex > Unit.unitCounts[0] - 1) {
						heroIndex = 0;
					}
				}
			}
			BattleScene.resetScroll();
		} else if (GameCanvas.isKeyPressed(32768)) {
			if (!confirmOpen) {
				if (showSubMenu) {
					// The three-option list clamps between 0 and 2. The two-option list jumps
					// straight to 0 on up and to 1 on down.
					if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10] < 4) {
						subSelection--;
						if (subSelection < 0) {
							subSelection = 0;
						}
					} else {
						subSelection = 0;
					}
				} else if (openTab != -1) {
					if (pageOffset > 0 && gridCursor < 5) {
						pageOffset--;
					} else {
						gridCursor -= 5;
						if (gridCursor < 0) {
							gridCursor += 5;
						}
					}
				} else {
					// Moving between tabs rebuilds the list at once, so itemCount is current
					// before a confirm press opens the grid.
					tabSelection--;
					if (tabSelection < 0) {
						tabSelection = 0;
					}
					refreshItemList();
				}
			}
			BattleScene.resetScroll();
		} else if (GameCanvas.isKeyPressed(32769)) {
			if (!confirmOpen) {
				if (showSubMenu) {
					if (GameData.itemData[itemIndexes[gridCursor + pageOffset * 5] * 14 + 10] < 4) {
						subSelection++;
						if (subSelection > 2) {
							subSelection = 2;
						}
					} else {
						subSelection = 1;
					}
				} else if (openTab != -1) {
					// On the bottom row down scrolls one row; the second check undoes a scroll
					// that would pass the last item.
					if (gridCursor >= 10) {
						if (gridCursor + 5 * pageOffset < itemCount - 1) {
							pageOffset++;
						}
						if (gridCursor + 5 * pageOffset > itemCount - 1) {
							pageOffset--;
						}
					} else {
						gridCursor += 5;
						if (gridCursor + 5 * pageOffset > itemCount - 1) {
							gridCursor -= 5;
						}
					}
				} else {
					tabSelection++;
					if (tabSelection > 2) {
						tabSelection = 2;
					}

					refreshItemList();

				}
			}
			BattleScene.resetScroll();
		} else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
			if (confirmOpen) {
				if (buttonSelection == 0) {
					actionConfirmed = true;
				} else if (buttonSelection == 1) {
					buttonSelection = 0;
					confirmOpen = false;
					subConfirmed = false;
					subSelection = 0;
				}
			} else if (showMessage) {
				showMessage = false;
			} else if (subConfirmed && itemCount > 0) {
				if (subSelection == 2) {
					subConfirmed = false;
					subSelection = 0;
				}
			} else if ((showSubMenu && itemCount > 0)) {
				subConfirmed = true;
			} else if ((openTab == 0 || openTab == 2) && itemCount > 0) {
				showSubMenu = true;
			} else if (openTab < 0 && itemCount > 0) {
				openTab = tabSelection;
			}
		} else if (GameCanvas.isKeyPressed(16390)) {
			if (confirmOpen) {
				buttonSelection = 0;
				confirmOpen = false;
				subConfirmed = false;
				subSelection = 0;
			} else if (showMessage) {
				showMessage = false;
			} else if (useRequested) {
				useRequested = false;
			} else if (subConfirmed) {
				subConfirmed = false;
				heroIndex = 0;
			} else if (showSubMenu) {
				showSubMenu = false;
				subSelection = 0;
			} else if (openTab != -1) {
				openTab = -1;
				gridCursor = 0;
				pageOffset = 0;
			} else if (openTab == -1) {
				MainMenuScreen.setState(-1);
				needsRefresh = true;
				tabSelection = 0;
				heroIndex = 0;
			}
		}
	}

	/**
	 * Touch counterpart of handleInput, called at the end of drawBagScreen. Every hit rectangle
	 * repeats a geometry used in drawing.
	 */
	public void handleClicks(Graphics graphics) {
		if (GameCanvas.touchDisabled == false) {
			graphics.setColor(16711680);
			if (confirmOpen) {
				for (int idx = 0; idx < 2; idx++) {
					setRect(rect, offsetX + (200 - buttonLabels[idx].length() * 2 * charWidth - margin * 4) / 2 + (buttonLabels[idx].length() * charWidth + margin * 4) * idx, offsetY + (220 - fontHeight) / 2, offsetX + (200 - buttonLabels[idx].length() * 2 * charWidth - margin * 4) / 2 + (buttonLabels[idx].length() * charWidth + margin * 4) * idx + charWidth * 2, offsetY + (220 - fontHeight) / 2 + fontHeight);
					if (GameCanvas.isTouched(rect)) {
						if (buttonSelection != idx) {
							buttonSelection = idx;
						} else if (idx == 0) {
							actionConfirmed = true;
						} else {
							buttonSelection = 0;
							confirmOpen = false;
							subConfirmed = false;
							subSelection = 0;
						}
					}
				}
			}
			if (showSubMenu) {
				if (openTab == 0) {
					// Row rectangles follow the three-row drawListBox placement centered in the
					// window; tab 2 uses the two-row placement.
					for (int idx = 0; idx < 3; idx++) {
						setRect(rect, offsetX + (200 - buttonWidth) / 2, offsetY + (220 - buttonHeight * 3) / 2 + buttonHeight * idx, offsetX + (200 - buttonWidth) / 2 + buttonWidth, offsetY + (220 - buttonHeight * 3) / 2 + buttonHeight * (idx + 1));
						if (GameCanvas.isTouched(rect)) {
							if (subSelection != idx) {
								subSelection = idx;
							} else {
								subConfirmed = true;
							}
						}
					}
				}
				if (openTab == 2) {
					for (int idx = 0; idx < 2; idx++) {
						setRect(rect, offsetX + (200 - buttonWidth) / 2, offsetY + (220 - buttonHeight * 2) / 2 + buttonHeight * idx, offsetX + (200 - buttonWidth) / 2 + buttonWidth, offsetY + (220 - buttonHeight * 2) / 2 + buttonHeight * (idx + 1));
						if (GameCanvas.isTouched(rect)) {
							if (subSelection != idx) {
								subSelection = idx;
							} else {
								subConfirmed = true;
							}
						}
					}
				}
			} else if (openTab != -1) {
				int hitIndex = findGridIndex(graphics, offsetX + leftPanelWidth + 5, offsetY + titleHeight + 28, rightPanelWidth, listPanelHeight, 3, 5);

				// A grid tap counts only when the touched cell holds an entry. A tap on a new cell
				// moves the cursor there, and a tap on the current cell opens the option list.
				if (hitIndex != -1 && Unit.itemCounts[itemIndexes[(gridCursor + pageOffset * 5)]] > 0 && hitIndex + pageOffset * 5 < itemCount) {
					if (hitIndex != -1 && hitIndex != gridCursor) {
						gridCursor = hitIndex;
					} else if (openTab == 0 || openTab == 2) {
						if (itemCount > 0) {
							showSubMenu = true;
						}
					}
				}
				// A touch on the scroll bar can set pageOffset directly, using the same range as
				// the drawn bar.
				pageOffset = getTouchedIndex(offsetX + 200 - 15, offsetY + titleHeight + 28, listPanelHeight, pageOffset, rowCount - 3);
			}
			int listTop = offsetY + titleHeight + 30;
			// Tapping a different tab row switches to it, opens its grid only if the list is
			// non-empty, and resets cursor, page and option.
			for (int row = 0; row < 3; row++) {
				setRect(rect, offsetX + 7, listTop + row * (glyphHeight + 6), offsetX + 7 + leftPanelWidth - 5, listTop + row * (glyphHeight + 6) + glyphHeight + 4);
				if (GameCanvas.isTouched(rect) && row != tabSelection) {
					tabSelection = row;
					refreshItemList();
					if (itemCount > 0) {
						openTab = row;
					} else {
						openTab = -1;
					}
					gridCursor = 0;
					pageOffset = 0;
					subSelection = 0;
				}
			}
			// 10px boxes over the two header arrows, which cycle heroIndex with wraparound like
			// the left and right keys.
			setRect(rect, offsetX + 100 + 5, offsetY + titleHeight + 8, offsetX + 100 + 15, offsetY + titleHeight + 18);
			if (GameCanvas.isTouched(rect)) {
				heroIndex--;
				if (heroIndex < 0) {
					heroIndex = Unit.unitCounts[0] - 1;
				}
			}
			setRect(rect, offsetX + 200 - 20 - 5, offsetY + titleHeight + 8, offsetX + 200 - 15, offsetY + titleHeight + 18);
			if (GameCanvas.isTouched(rect)) {
				heroIndex++;
				if (heroIndex >= Unit.unitCounts[0]) {
					heroIndex = 0;
				}
			}
			// The bottom-left soft-key area repeats the confirm-key chain from handleInput.
			setRect(rect, offsetX + 20, GameCanvas.height - 20 - offsetY, offsetX + 40, GameCanvas.height - offsetY);
			if (GameCanvas.isTouched(rect)) {
				if (confirmOpen) {
					if (buttonSelection == 0) {
						actionConfirmed = true;
					} else if (buttonSelection == 1) {
						buttonSelection = 0;
						confirmOpen = false;
						subConfirmed = false;
						subSelection = 0;
					}
				} else if (showMessage) {
					showMessage = false;
				} else if (subConfirmed && itemCount > 0) {
					if (subSelection == 2) {
						subConfirmed = false;
						subSelection = 0;
					}
				} else if ((showSubMenu && itemCount > 0)) {
					subConfirmed = true;
				} else if ((openTab == 0 || openTab == 2) && itemCount > 0) {
					showSubMenu = true;
				} else if (openTab < 0 && itemCount > 0) {
					openTab = tabSelection;
				}
			}
			// The bottom-right soft-key area repeats the back-key chain, including leaving the
			// screen from the tab column.
			setRect(rect, GameCanvas.width - 40 - offsetX, GameCanvas.height - 20 - offsetY, GameCanvas.width - 20 - offsetX, GameCanvas.height - offsetY);
			if (GameCanvas.isTouched(rect)) {
				if (confirmOpen) {
					buttonSelection = 0;
					confirmOpen = false;
					subConfirmed = false;
					subSelection = 0;
				} else if (showMessage) {
					showMessage = false;
				} else if (useRequested) {
					useRequested = false;
				} else if (subConfirmed) {
					subConfirmed = false;
					heroIndex = 0;
				} else if (showSubMenu) {
					showSubMenu = false;
					subSelection = 0;
				} else if (openTab != -1) {
					openTab = -1;
					gridCursor = 0;
					pageOffset = 0;
				} else if (openTab == -1) {
					MainMenuScreen.setState(-1);
					needsRefresh = true;
					tabSelection = 0;
					heroIndex = 0;
				}
			}
		}
	}
}
