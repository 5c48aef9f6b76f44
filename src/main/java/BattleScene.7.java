import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class BattleScene {

    public static boolean inBattle = false;
    public final static String[] baxianImageNames = {"baxian1", "baxian2", "baxian3"};
    static int curMenu;

    static String[] attributeNames;

    static int columnCount;

    static SpriteFrame arrowButtons;

    static SpriteFrame enemy;


    static SpriteFrame classBadge0;

    static SpriteFrame classBadge1;

    static SpriteFrame classBadge2;


    static SpriteFrame background;

    boolean dirty = false;

    static int[] attrA = new int[6];

    static int[] panelBounds = new int[6];

    static Group[] textRenderers;

    static PagedText dialogPanel;

    static Font2 fontMetrics;

    static boolean busy;

    static String dialogTitle;

    static String[] hintLines = new String[5];

    static String[] dialogLines = new String[8];

    static boolean canContinue2;

    static byte[] dialogLineTypes = new byte[8];

    static int dialogSource;

    static int dialogLineCount;

    static int dialogType;

    static int[] dialogBounds = new int[6];

    static int dialogExtra;

    static int dialogScroll;

    static int coins;

    static boolean dialogOpen2;

    static int dialogId;

    static int dialogStep;

    static boolean dialogLeftAligned;

    static boolean fromMainMenu;

    static int returnState;

    static int battleState;

    static Player[] sounds;

    static boolean layoutDirty;

    static boolean actionPending2;

    static int battleIndex;

    static boolean hintFlagA = false;

    static boolean hintFlagB = false;

    static int menuColumn = 1;

    static int battleRound = 1;

    static int bonusScore = 0;

    static int bonusLives = 0;

    static int maxLevel = 35;

    // Per cell of the 3x3 menu: low byte is the button frame, bits 8-11 the line index
    static final short[] menuLayout = {0, 782, 0, 271, 16, 530, 0, 1041, 0};

    static boolean animating = false;

    static byte animTimer = 0;

    static Unit currentEffect = null;

    /**
     * These are packed keys of units still waiting this round, highest first after selectNextUnit.
     * The count is kept in battleEnded.
     */
    static short[] comboBuffer = new short[8];

    /**
     * These are packed keys of units that have already acted. The count is kept in actionCount.
     */
    static short[] actionQueue = new short[8];

    static int battleEnded;

    static int actionCount;

    /**
     * pressX, pressY and queueUnit are scratch values that paintQueue overwrites on every call.
     */
    int pressX = 0;

    int pressY = 0;

    Unit queueUnit = null;

    public static void paintMenu(Graphics g) {
        GameCanvas.drawOverlay(g);
        if (dialogType == 5) {
            Unit effectUnit = currentEffect;

            // Keys 32770 and 32771 step menuColumn with wraparound over 0..2 and pull battleRound
            // back to 1. Keys 32769 and 32768 do the same for battleRound and pull menuColumn back
            // to 1. This keeps the cursor on cells 1, 3, 4, 5 and 7, the only cells with a nonzero
            // menuLayout entry.
            if (GameCanvas.isKeyPressed(32770)) {
                menuColumn--;
                if (menuColumn < 0) {
                    menuColumn = 2;
                }
                if (battleRound == 0 || battleRound == 2) {
                    battleRound = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32771)) {
                menuColumn++;
                if (menuColumn > 2) {
                    menuColumn = 0;
                }
                if (battleRound == 0 || battleRound == 2) {
                    battleRound = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32769)) {
                battleRound++;
                if (battleRound > 2) {
                    battleRound = 0;
                }
                if (menuColumn == 0 || menuColumn == 2) {
                    menuColumn = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32768)) {
                battleRound--;
                if (battleRound < 0) {
                    battleRound = 2;
                }
                if (menuColumn == 0 || menuColumn == 2) {
                    menuColumn = 1;
                }
            }
            // Hit rectangles are 30 by 15 on a pitch of maxLevel (35), and the first row starts
            // one pitch below bonusLives. For cell 4 with both offsets at 0, that is x 35..65 and
            // y 70..85.
            for (int cell = 0; cell < 9; cell++) {
                if (!GameCanvas.pointerLocked) {
                    UiRenderer.setRect(UiRenderer.rect, bonusScore + (cell % 3) * maxLevel, bonusLives + maxLevel + ((cell / 3)) * maxLevel, bonusScore + (cell % 3) * maxLevel + 30, bonusLives + maxLevel + (cell / 3) * maxLevel + 15);
                    if (GameCanvas.isPointerInRect(UiRenderer.rect)) {
                        // A first tap on a cell only moves the cursor there. Tapping the cell that
                        // is already selected runs its action, the same as key 32772.
                        switch (cell) {
                            case 1:
                                if ((menuColumn != 1) || (battleRound != 0)) {
                                    menuColumn = 1;
                                    battleRound = 0;
                                    break;
                                } else {
                                    // Bits 8-11 pick the dialog line whose type is run. For
                                    // example, cell 1 holds 782 (0x30E), giving button frame 14
                                    // and line 3. dialogLineTypes has 8 slots, so line indices
                                    // must stay below 8.
                                    dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                                    if (dialogExtra >= 0) {
                                        useItem(dialogLineTypes[dialogExtra]);
                                        // useItem stores its action in coins, so this tests the
                                        // action just run. After action 7 or 8 with currentEffect
                                        // animating, the method returns before resetFlags and the
                                        // menu stays up.
                                        if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                                            return;
                                        }
                                    }
                                    resetFlags();
                                    break;
                                }
                            case 3:
                                if ((menuColumn != 0) || (battleRound != 1)) {
                                    menuColumn = 0;
                                    battleRound = 1;
                                    break;
                                } else {
                                    dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                                    if (dialogExtra >= 0) {
                                        useItem(dialogLineTypes[dialogExtra]);
                                        if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                                            return;
                                        }
                                    }
                                    resetFlags();
                                }
                                menuColumn = 0;
                                battleRound = 1;
                                break;
                            case 4:
                                if ((menuColumn != 1) || (battleRound != 1)) {
                                    menuColumn = 1;
                                    battleRound = 1;
                                    break;
                                } else {
                                    dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                                    if (dialogExtra >= 0) {
                                        useItem(dialogLineTypes[dialogExtra]);
                                        if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                                            return;
                                        }
                                    }
                                    resetFlags();
                                    break;
                                }
                            case 5:
                                if ((menuColumn != 2) || (battleRound != 1)) {
                                    menuColumn = 2;
                                    battleRound = 1;
                                    break;
                                } else {
                                    dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                                    if (dialogExtra >= 0) {
                                        useItem(dialogLineTypes[dialogExtra]);
                                        if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                                            return;
                                        }
                                    }
                                    resetFlags();
                                    break;
                                }
                            case 7:
                                if ((menuColumn != 1) || (battleRound != 2)) {
                                    menuColumn = 1;
                                    battleRound = 2;
                                    break;
                                } else {
                                    dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                                    if (dialogExtra >= 0) {
                                        useItem(dialogLineTypes[dialogExtra]);
                                        if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                                            return;
                                        }
                                    }
                                    resetFlags();
                                    break;
                                }
                        }
                    }
                }
            }
            // Cells whose low byte is 0 are not drawn. The selected cell uses the frame 5 past its
            // normal one, so frame 14 becomes 19.
            for (int cell = 0; cell < 9; cell++) {
                if ((menuLayout[cell] & 0xff) != 0) {
                    if (menuColumn + battleRound * 3 == cell) {
                        arrowButtons.drawFrameRef(g, (menuLayout[cell] & 0xff) + 5, bonusScore + (cell % 3) * maxLevel, bonusLives + maxLevel + ((cell / 3)) * maxLevel, false);
                    } else {
                        arrowButtons.drawFrameRef(g, (menuLayout[cell] & 0xff), bonusScore + (cell % 3) * maxLevel, bonusLives + maxLevel + ((cell / 3)) * maxLevel, false);
                    }
                }
            }
            if (GameCanvas.isKeyPressed(32772)) {
                dialogExtra = (menuLayout[menuColumn + battleRound * 3] >> 8) & 0xf;
                if (dialogExtra >= 0) {
                    useItem(dialogLineTypes[dialogExtra]);
                    if (effectUnit.animating && ((coins == 7) || (coins == 8))) {
                        return;
                    }
                }
                resetFlags();
            }
        } else {
            drawFrame(g, dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3], 0xfff799, 1);
            // Only x, y, width and height are copied, and panelBounds[4] and [5] keep their old
            // values.
            System.arraycopy(dialogBounds, 0, panelBounds, 0, 4);
            int ax = panelBounds[0] + (panelBounds[2] >> 1);
            int ay = panelBounds[1] + 6;
            if (dialogTitle != null) {
                g.setColor(0xcd9d4e);
                g.fillRect(panelBounds[0] + 3, dialogBounds[1] + 3, panelBounds[2] - 6, GameCanvas.font.getHeight() + 4);
                g.setColor(0x966413);
                g.drawRect(panelBounds[0] + 3, dialogBounds[1] + 3, panelBounds[2] - 7, GameCanvas.font.getHeight() + 4);
                g.setColor(0xfff799);
                g.drawString(dialogTitle, ax, ay, Graphics.TOP | Graphics.HCENTER);
                ay += fontMetrics.lineHeight;
            }
            boolean item = false;
            g.setColor(0x431500);
            for (int i = 0; i < dialogLineCount; i++) {
                // dialogExtra is the selected line. A negative value means message mode with no
                // selection.
                if (dialogExtra == i) {
                    g.setColor(0xcc9b4d);
                    g.fillRect(panelBounds[0] + 10, ay + 3, panelBounds[2] - 20, GameCanvas.font.getHeight() + 1);
                    g.setColor(0x966413);
                    g.drawRect(panelBounds[0] + 10, ay + 3, panelBounds[2] - 20, GameCanvas.font.getHeight() + 1);
                }
                if (canContinue2) {
                    if (dialogExtra >= 0) {
                        textRenderers[1].drawText(dialogLines[i], g, panelBounds[0] + 15, ay, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(dialogLines[i], panelBounds[0] + 15, ay, Graphics.TOP | Graphics.LEFT);
                    }
                    // Types 1 and 3 show a selector naming the side-0 unit at dialogScroll through
                    // its attribute 7. On the selected row, taps on the two arrow zones post keys
                    // 16386 and 16387.
                    switch (dialogLineTypes[i]) {
                        case 1:
                        case 3:
                            g.drawString("<", panelBounds[0] + 56, ay, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(">", panelBounds[0] + 144, ay, Graphics.TOP | Graphics.LEFT);
                            g.drawString(attributeNames[Unit.getUnit(0, dialogScroll).getAttr(7)], panelBounds[0] + 100, ay, Graphics.TOP | Graphics.HCENTER);
                            if (dialogExtra == i) {
                                item = true;
                                if (GameCanvas.isPointerIn(panelBounds[0] + 70, ay, panelBounds[0] + 90, ay + 20)) {
                                    GameCanvas.postKey(2, 16386);
                                } else if (GameCanvas.isPointerIn(panelBounds[0] + 130, ay, panelBounds[0] + 150, ay + 20)) {
                                    GameCanvas.postKey(2, 16387);
                                }
                                break;
                            }
                            break;
                        case 2:
                        default:
                            break;
                    }
                } else if (dialogExtra >= 0) {
                    g.setColor(0x640492);

                    g.drawString(dialogLines[i], ax, ay + 5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // hintFlagB turns every line red, while hintFlagA affects only line 1.
                    if (hintFlagB || (hintFlagA && i == 1)) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0x640492);
                    }
                    g.drawString(dialogLines[i], ax, ay + 7, Graphics.TOP | Graphics.HCENTER);
                    if (Unit.showHints) {
                        g.drawString(hintLines[0], ax, ay + 15, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(hintLines[1], ax, ay + 30, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // With no selection, a tap anywhere in dialogBounds posts 16388. With a selection,
                // a tap on a row selects it, and a second tap on the same row posts 16388.
                if (dialogExtra < 0) {
                    if (GameCanvas.isRectTapped(dialogBounds)) {
                        GameCanvas.postKey(2, 16388);
                    }
                } else {
                    if (GameCanvas.isPointerIn(panelBounds[0], ay, panelBounds[0] + panelBounds[2], ay + 20)) {
                        if (dialogExtra == i) {
                            GameCanvas.postKey(2, 16388);
                        }
                        dialogExtra = i;
                    }
                }
                ay += fontMetrics.lineHeight;
            }
            if (dialogExtra >= 0) {
                dialogExtra = moveCursor(dialogExtra, 0, dialogLineCount, 1);
            }
            // Keys 32771 and 32770 cycle dialogScroll only while a selector row is selected.
            if (item) {
                if (GameCanvas.isKeyPressed(32771)) {
                    dialogScroll = Unit.nextIndex(0, dialogScroll, 1, true);
                } else if (GameCanvas.isKeyPressed(32770)) {
                    dialogScroll = Unit.nextIndex(0, dialogScroll, -1, true);
                }
            }

            // While animating, the dialog finishes by itself on the 21st frame and runs the
            // selected line's action just as key 32772 would.
            if (animating) {
                animTimer++;
            }
            if (GameCanvas.isKeyPressed(32772) || (animTimer > 20)) {
                animating = false;
                animTimer = 0;
                if (dialogExtra >= 0) {
                    useItem(dialogLineTypes[dialogExtra]);
                }
                resetFlags();
            }
        }
    }

    /**
     * Bit 1 of mode enables keys 32768/32769, and bit 2 enables 32770/32771. A step that would
     * land on 5 jumps over it, so 4 goes to 6 and 6 goes to 4. Only 32768/32769 moves call
     * resetScroll. The moved value goes through BoundsUtil.wrap with min and max.
     */
    public static int moveCursor(int index, int min, int max, int mode) {
        int delta = 0;
        if ((mode & 1) != 0) {
            if (GameCanvas.isKeyPressed(32768)) {
                resetScroll();
                delta = -1;
                if (index + delta == 5) {
                    delta = -2;
                }
            } else if (GameCanvas.isKeyPressed(32769)) {
                resetScroll();
                delta = 1;
                if (index + delta == 5 && index + delta == 5) {
                    delta = 2;
                }
            }
        }
        if ((mode & 2) != 0) {
            if (GameCanvas.isKeyPressed(32770)) {
                delta = -1;
            }
            if (index + delta == 5) {
                delta = -2;
            } else if (GameCanvas.isKeyPressed(32771)) {
                delta = 1;
            }
            if (index + delta == 5 && index + delta == 5) {
                delta = 2;
            }
        }
        if (delta != 0) {
            return BoundsUtil.wrap(index + delta, min, max);
        }
        return index;
    }

    /**
     * The action applies to the itemTable row at dialogSource. 1 fills a slot of the unit at
     * dialogScroll, 2 clears that slot on the unit at battleIndex, and 3 adds the row's gains. 4
     * trades gold for one item, and 5 returns one item for half price. The action is kept in coins
     * for the caller.
     */
    public static void useItem(int action) {
        Unit current = Unit.getUnit(0, battleIndex);
        coins = action;
        switch (action) {
            case 1: {
                Unit target = Unit.getUnit(0, dialogScroll);
                // itemTable rows are 14 shorts wide, so dialogSource / 14 is the item number.
                // Offset 8 holds the slot type, 9 the price, and 0 and 1 the gains. Slot type t
                // maps to attribute 1 + t, so type 1 uses attribute 2.
                short currentItemType = GameData.itemTable[8 + dialogSource];
                int equipped = target.getAttr(2 + currentItemType - 1);
                // An item already in the slot goes back to the inventory before the new one is
                // placed.
                if (equipped != 0) {
                    Unit.changeItemCount(equipped, 1);
                }
                target.setAttr(2 + currentItemType - 1, (dialogSource / 14));
                Unit.changeItemCount(dialogSource / 14, -1);
                target.updateStats(true, true);
                break;
            }
            case 2:
                current.setAttr(2 + GameData.itemTable[8 + dialogSource] - 1, 0);
                Unit.changeItemCount(dialogSource / 14, 1);
                current.updateStats(true, true);
                break;
            case 3: {
                Unit target = Unit.getUnit(0, dialogScroll);
                short firstGain = GameData.itemTable[0 + dialogSource];
                // Gains are only ever added, and zero or negative entries are skipped.
                if (firstGain > 0) {
                    target.addAttr(9, firstGain);
                }
                short secondGain = GameData.itemTable[1 + dialogSource];
                if (secondGain > 0) {
                    target.addAttr(13, secondGain);
                }
                Unit.changeItemCount(dialogSource / 14, -1);
                break;
            }
            case 4: {
                short price = GameData.itemTable[9 + dialogSource];
                // If there is not enough gold, gold and counts stay unchanged. The nonzero action
                // still marks the layout dirty below.
                if (price <= Unit.gold) {
                    Unit.gold -= price;
                    Unit.changeItemCount(dialogSource / 14, 1);
                    break;
                }
                break;
            }
            case 5:
                // Half the price is rounded down, so a price of 25 gives 12.
                Unit.gold += GameData.itemTable[9 + dialogSource] / 2;
                Unit.changeItemCount(dialogSource / 14, -1);
                break;
            default:
                break;
        }
        // Any nonzero action, including ones with no case here such as 7 and 8, sets layoutDirty
        // and clears actionPending2.
        if (action != 0) {
            layoutDirty = true;
            actionPending2 = false;
        }
    }

    /**
     * A stateTable row is read in steps of 5: portrait flags with the sprite choice in the low
     * byte, frame, attributeNames index, actor id or -1, and actor action. If bit 1024 is clear,
     * the portrait goes on the left. A negative first entry draws no portrait.
     */
    public static void startDialog(int id) {
        dialogOpen2 = true;
        Background.active = false;
        dialogId = id;
        dialogStep = 0;
        dialogBounds[0] = 0;
        dialogBounds[1] = 0;
        dialogBounds[2] = GameCanvas.screenWidth - 6;
        dialogBounds[3] = GameCanvas.screenHeight - 3;
        dialogBounds[4] = 0;
        // dialogBounds[5] is the text box height, two lines plus 36. The text panel sits 20 below
        // the box top and 15 in from each side.
        dialogBounds[5] = (fontMetrics.lineHeight * 2) + 36;
        dialogLeftAligned = ((ParseTable.stateTable[dialogId][dialogStep] & 1024) == 0);
        dialogPanel.setBounds(dialogBounds[0] + 15, ((dialogBounds[3] - dialogBounds[5]) + 20), dialogBounds[2] - 30, fontMetrics.lineHeight * 2, 0);
        dialogPanel.reset();
        dialogPanel.setMarker('+');
        dialogPanel.pageStep = dialogPanel.lineHeight * 2;
        dialogPanel.vCentered = false;
        dialogPanel.addText(attributeNames[ParseTable.stateTable[dialogId][2]]);
        if (ParseTable.stateTable[dialogId][dialogStep + 3] != -1) {
            Unit actor = (Unit) Unit.findById(ParseTable.stateTable[dialogId][dialogStep + 3]);
            if (actor != null) {
                actor.playAction(0x5d, ParseTable.stateTable[dialogId][dialogStep + 4], false);
            }
        }
        // closeDialog restores savedTable. A second startDialog before closeDialog would overwrite
        // savedTable with the dialog's table.
        GameCanvas.savedTable = GameCanvas.activeTable;
        GameCanvas.activeTable = monsterTable[4];
    }

    public static void paintDialog(Graphics g) {
        SpriteFrame bt;

        if (ParseTable.stateTable[dialogId][dialogStep] >= 0) {
            bt = null;
            switch (ParseTable.stateTable[dialogId][dialogStep] & 255) {
                case 0:
                    bt = classBadge0;
                    break;
                case 1:
                    bt = classBadge1;
                    break;
                case 2:
                    bt = classBadge2;
                    break;
                case 3:
                    bt = background;
                    break;
                case 4:
                case 5:
                    break;
                default:
                    bt = classBadge0;
                    break;
            }
            if (dialogLeftAligned) {
                // Left portraits are drawn flipped at x 0. Right ones start at dialogBounds[2] +
                // 6, which equals screenWidth. Both are drawn 70 above the box bottom.
                bt.drawFrameRef(g, ParseTable.stateTable[dialogId][dialogStep + 1], 0, dialogBounds[3] - 70, true);
            } else {
                bt.drawFrameRef(g, ParseTable.stateTable[dialogId][dialogStep + 1], dialogBounds[2] + 6, dialogBounds[3] - 70, false);
            }
        }
        UiRenderer.drawPanel(g, 0xfcffb4, 0, dialogBounds[3] - dialogBounds[5] + 2, GameCanvas.screenWidth, dialogBounds[5] - 2, 1);
        g.setColor(0);
        dialogPanel.paint(g, true);
        GameCanvas.drawOverlay(g);
        if (dialogPanel.isAtEnd() && dialogStep < ParseTable.stateTable[dialogId].length - 5) {

        }
        if (GameCanvas.isKeyPressed(32772)) {
            // Until the page is fully shown, the confirm key only scrolls one item. The last step
            // starts at length - 5, and confirming there closes the dialog. Earlier steps advance
            // by 5 and rebuild the panel the same way startDialog does.
            if (dialogPanel.isAtEnd()) {
                if (dialogStep == ParseTable.stateTable[dialogId].length - 5) {
                    closeDialog();
                } else {
                    dialogStep += 5;
                    dialogPanel.reset();
                    dialogPanel.pageStep = dialogPanel.lineHeight * 2;
                    dialogPanel.vCentered = false;
                    dialogLeftAligned = ((ParseTable.stateTable[dialogId][dialogStep] & 1024) == 0);
                    dialogPanel.setMarker('+');
                    dialogPanel.setBounds(dialogBounds[0] + 15, ((dialogBounds[3] - dialogBounds[5]) + 20), dialogBounds[2] - 30, fontMetrics.lineHeight * 2, 0);
                    dialogPanel.addText(attributeNames[ParseTable.stateTable[dialogId][dialogStep + 2]]);
                    if (ParseTable.stateTable[dialogId][dialogStep + 3] != -1) {
                        Unit actor = (Unit) Unit.findById(ParseTable.stateTable[dialogId][dialogStep + 3]);
                        if (actor != null) {
                            actor.playAction(0x5d, ParseTable.stateTable[dialogId][dialogStep + 4], false);
                        }
                    }
                }
            } else {
                dialogPanel.scrollByItems(1);
            }
        }
    }

    public static void closeDialog() {
        dialogOpen2 = false;
        Background.active = true;
        GameCanvas.activeTable = GameCanvas.savedTable;
    }

    public static void init(boolean fromMenu, int state) {
        fromMainMenu = fromMenu;
        returnState = state;
        battleState = 0;
        battleIndex = 0;
        // reset runs only when the battle is not entered from the main menu.
        if (!fromMainMenu) {
            reset();
        }
    }


    public static Unit selectNextUnit() {
        Unit result = null;

        int count0 = Unit.sideCounts[0];
        int count1 = Unit.sideCounts[1];

        // battleEnded and actionCount are reused as the entry counts of comboBuffer and
        // actionQueue.
        battleEnded = 0;
        actionCount = 0;

        int attr = 0;
        // Units are walked by combined index. Side 0 takes 0..count0-1 and side 1 follows from
        // count0. The same mapping turns a key's low four bits back into a unit.
        for (int i = 0; i < count0 + count1; i++) {
            if (i < count0) {
                attr = Unit.units[0][i].getAttr(9);
            } else {
                attr = Unit.units[1][i - count0].getAttr(9);

            }
            // Only units whose attribute 9 is positive enter either list. All others are left out
            // of the order.
            if (attr > 0) {
                if (i < count0) {
                    attr = Unit.units[0][i].turnState;
                } else {
                    attr = Unit.units[1][i - count0].turnState;

                }
                // Units whose turnState is already 2 go to actionQueue, and every other counted
                // unit waits in comboBuffer. Each array holds 8 entries, so neither list may
                // exceed 8.
                if (attr == 2) {
                    if (i < count0) {
                        Unit.units[0][i].prepareTurn();
                        // The key is (speed + speedBonus) shifted left 4, ORed with the combined
                        // unit index. For example, speed 7, bonus 2 and index 3 give 147 (0x93).
                        // The index must stay below 16, and the sum must be at most 2047 to fit in
                        // a short.
                        actionQueue[actionCount] = (short) ((Unit.units[0][i].speed + Unit.units[0][i].speedBonus << 4) | i);
                        actionCount++;
                    } else {
                        Unit.units[1][i - count0].prepareTurn();
                        actionQueue[actionCount] = (short) ((Unit.units[1][i - count0].speed + Unit.units[1][i - count0].speedBonus << 4) | i);
                        actionCount++;
                    }
                } else {
                    if (i < count0) {
                        Unit.units[0][i].prepareTurn();
                        comboBuffer[battleEnded] = (short) ((Unit.units[0][i].speed + Unit.units[0][i].speedBonus << 4) | i);
                        battleEnded++;
                    } else {
                        Unit.units[1][i - count0].prepareTurn();
                        comboBuffer[battleEnded] = (short) ((Unit.units[1][i - count0].speed + Unit.units[1][i - count0].speedBonus << 4) | i);
                        battleEnded++;
                    }
                }
            }
        }
        sortByKey(comboBuffer, 0, battleEnded);
        sortByKey(actionQueue, 0, actionCount);
        // After the descending sort, comboBuffer[0] is the waiting unit with the highest key. It
        // is marked 2, so the next call files it under actionQueue.
        int comboBufferItem = (comboBuffer[0] & 0xf);
        result = Unit.units[(comboBufferItem < count0 ? 0 : 1)][(comboBufferItem < count0 ? comboBufferItem : comboBufferItem - count0)];
        result.turnState = 2;
        return result;
    }

    public void paintQueue(Graphics g) {
        // Entries are 20 apart and centered on centerX, so 5 entries start at centerX - 50.
        // Waiting units are drawn first, then those that have acted.
        pressX = GameCanvas.centerX - (((battleEnded + actionCount) * 20) >> 1);
        for (int i = 0; i < battleEnded; i++) {

            pressY = comboBuffer[i] & 0xf;
            queueUnit = Unit.units[(pressY) < Unit.sideCounts[0] ? 0 : 1][(pressY) < Unit.sideCounts[0] ? pressY : pressY - Unit.sideCounts[0]];
            if (queueUnit != null) {
                enemy.drawFrameRef(g, queueUnit.frames[8], pressX + (i * 20), 0, false);
                // Side-1 units are labelled with their 1-based index within side 1.
                if (pressY >= Unit.sideCounts[0]) {
                    textRenderers[4].drawText("" + ((pressY - Unit.sideCounts[0]) + 1), g, (pressX + (i * 20)) + 10, 12, 0);
                }
            }
        }
        for (int i2 = 0; i2 < actionCount; i2++) {
            pressY = actionQueue[i2] & 0xf;
            queueUnit = Unit.units[(pressY) < Unit.sideCounts[0] ? 0 : 1][(pressY) < Unit.sideCounts[0] ? pressY : pressY - Unit.sideCounts[0]];
            if (queueUnit != null) {
                enemy.drawFrameRef(g, queueUnit.frames[8], pressX + (battleEnded * 20) + (i2 * 20), 0, false);
                if (pressY >= Unit.sideCounts[0]) {
                    textRenderers[4].drawText("" + ((pressY - Unit.sideCounts[0]) + 1), g, (pressX + (battleEnded * 20) + (i2 * 20)) + 10, 12, 0);
                }
            }
        }
    }

    /**
     * Reorders entries by the key stored above their low four bits; the low bits hold the unit index.
     */
    public static void sortByKey(short[] keys, int from, int to) {
        int end = to;
        int spare = 0;
        // This sorts in descending order. Each outer element is swapped past every lower-keyed
        // element before it, so the highest key ends at index from. Keys are compared after >> 4,
        // so the unit index never decides the order.
        for (int outer = from; outer < end; outer++) {
            for (int inner = from; inner < end - 1; inner++) {
                if ((keys[outer] >> 4) > (keys[inner] >> 4)) {
                    short s = keys[outer];
                    keys[outer] = keys[inner];
                    keys[inner] = s;
                }
            }
        }
    }

    public static void clearUnitFlags() {
        // If the last selection found only one waiting unit, every turnState goes back to 0. The
        // next selectNextUnit then puts all counted units back into comboBuffer.
        if (battleEnded == 1) {
            for (int total = Unit.sideCounts[0] + Unit.sideCounts[1], i = 0; i < total; i++) {
                Unit.units[(i < Unit.sideCounts[0] ? 0 : 1)][(i < Unit.sideCounts[0] ? i : i - Unit.sideCounts[0])].turnState = 0;
            }
        }
    }

    public static void reset() {}

}
