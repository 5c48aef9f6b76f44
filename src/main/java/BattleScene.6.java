import javax.microedition.lcdui.Graphics;

public class BattleScene {
    public static boolean active = false;
    static int displayMode;
    static String[] attributeNames;
    static EffectPlayer effectPlayer;
    static SpriteFrame worldSprite;
    static int[] panelBounds = new int[6];
    static Font2 battleFont;
    static String subtitleText;
    static int subtitleWidth;
    static int subtitleX;
    static boolean dialogShown;
    static String dialogTitle;
    static String[] dialogLines = new String[8];
    static boolean canContinue;
    static byte[] dialogLineTypes = new byte[8];
    static int dialogSource;
    static int dialogLineCount;
    static int dialogType;
    static int[] dialogBounds = new int[6];
    static int dialogExtra;
    static int shopItemId;
    static int error_code;
    static boolean waiting;
    static int battleState;
    static int jumpHeight;
    static boolean isAreaSkill;
    static int nextStage;
    static int menuMode;
    static boolean resetSelection;
    static int battleIndex;
    static int worldOffsetX;
    static int cursorIndex;
    public static int chapter = 1;
    public static int difficulty = 1;
    /**
     * Each row is a list of pairs: an attributeNames index for the line text, then that line's
     * type byte. Rows must have an even length and at most 8 pairs, because dialogLines and
     * dialogLineTypes hold 8 entries.
     */
    static final short[][] dropTable = {{35, 2, 24, 0}, {36, 1, 24, 0}, {37, 3, 24, 0}, {38, 4, 24, 0}, {39, 5, 24, 0},
            {40, 6, 41, 7, 41, 8, 42, 9, 44, 10, 24, 0}};
    static boolean hintFlagA = false;
    static boolean hintFlagB = false;
    static int bossHp;
    static int bossMaxHp;
    static int menuColumn = 1;
    static int battleRound = 1;
    static int bonusScore = 0;
    static int bonusLives = 0;
    static int maxLevel = 35;
    static Unit castingUnit = null;
    int hasEquipped = 0;

    /**
     * State 0 lists skills from attributes and state 1 from extraSkills. Input is handled in the
     * same call, before the rows are drawn.
     */
    public void paintScreen(Graphics g, int menuState) {
        switch (menuState) {
            case 0:
            case 1:
                Background.draw(g);
                int panelW = 160;
                int panelH = 220;
                int panelX = GameCanvas.centerX - (panelW >> 1);
                int panelY = GameCanvas.centerY - (panelH >> 1);
                int visible = 4;
                int rowH = GameCanvas.font.getHeight() + 10;

                UiRenderer.drawPanel(g, 13343040, panelX + 10, panelY + 10 + visible * rowH, panelW - 20, panelH - 30 - visible * rowH, 1);

                if (GameCanvas.isKeyPressed(32768)) {
                    cursorIndex--;
                    // Moving up past the top row scrolls the window up instead, and stops at
                    // offset 0.
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                        if (worldOffsetX > 0) worldOffsetX--;
                    }
                }
                if (GameCanvas.isKeyPressed(32769)) {
                    cursorIndex++;
                    // cursorIndex is the row within the 4 visible rows, and worldOffsetX is the
                    // first entry shown. The entry under the cursor is worldOffsetX + cursorIndex.
                    int maxIndex = menuState == 0 ? (castingUnit.attributes[37] - 1) : (castingUnit.extraSkills[0] - 1);
                    if (cursorIndex > maxIndex) {
                        cursorIndex = maxIndex;
                    } else if (cursorIndex > visible - 1) {
                        cursorIndex = visible - 1;
                        int total = menuState == 0 ? (castingUnit.attributes[37] - 1) : (castingUnit.extraSkills[0] - 1);
                        if (worldOffsetX + cursorIndex < total) {
                            worldOffsetX++;
                        }
                    }
                }

                if (!GameCanvas.touchDisabled) {
                    for (int i = 0; i < visible; i++) {
                        UiRenderer.setRect(UiRenderer.rect, panelX + 30, panelY + 5 + i * rowH,
                                (panelX + 30 + panelW - 60), (panelY + 5 + i * rowH + rowH - 4));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            // A first tap on a row only moves the cursor there. A second tap on
                            // the row under the cursor confirms it.
                            if (i == cursorIndex) {
                                switch (menuMode) {
                                    case 0:
                                    case 1: {
                                        isAreaSkill = GameData.skills[worldOffsetX][5] == 1;
                                        // The selected skill id comes after the count stored at
                                        // attributes[37] or extraSkills[0].
                                        jumpHeight = menuMode == 0 ? (int) castingUnit.attributes[38 + worldOffsetX + cursorIndex] : (int) castingUnit.extraSkills[1 + worldOffsetX + cursorIndex];
                                        short skillOwner = menuMode == 0 ? castingUnit.attributes[37] : castingUnit.extraSkills[0];
                                        int reserved = 0;
                                        // The cost grows by 5 for each point of attributes[0]
                                        // above 1. A base of 10 with attributes[0] = 3 costs 20.
                                        int mpCost = GameData.skills[jumpHeight][6] + castingUnit.attributes[0] * 5 - 5;

                                        // A zero count means the list is empty, so nothing is
                                        // cast. On success the scroll resets before the targeting
                                        // phase starts.
                                        if (castingUnit.getAttribute(13) >= mpCost && skillOwner != 0) {
                                            worldOffsetX = 0;
                                            cursorIndex = 0;
                                            hasEquipped = GameData.skills[jumpHeight][5] == 1 ? 1 : 0;
                                            nextStage = Unit.chooseTarget(hasEquipped, false);
                                            battleState = 6;
                                            beginPhase(7);
                                            if (hasEquipped == 1) {
                                                effectPlayer.play(25, 15);
                                            } else {
                                                effectPlayer.play(24, 15);
                                            }
                                        }
                                        if (castingUnit.getAttribute(13) < mpCost && skillOwner != 0) {
                                            BattleScene.showMessage("魔法值不足!");
                                        }
                                        break;
                                    }
                                    case 2: {
                                        effectPlayer.play(24, 15);
                                        jumpHeight = ItemGrid.getSelectedItem();
                                        // Item id 0 means nothing is selected, so the battle state
                                        // is left unchanged.
                                        if (jumpHeight != 0) {
                                            battleState = 12;
                                            beginPhase(7);
                                            nextStage = Unit.chooseTarget(0, false);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (i != cursorIndex) {
                                // A tapped row becomes the cursor only if it is below the entry
                                // count in attributes[37].
                                if (i < castingUnit.attributes[37]) {
                                    cursorIndex = i;
                                }
                            }
                        }
                    }
                }
                UiRenderer.drawPanel(g, 7292440, panelX + 10, panelY - 5, panelW - 20, rowH * visible + 15, 4);

                for (int i = 0; i < visible; i++) {
                    if (i == cursorIndex) {
                        UiRenderer.drawButton(g, "", panelX + 30, panelY + 5 + i * rowH, panelW - 60, rowH - 4, 8);
                    } else {
                        UiRenderer.drawButton(g, "", panelX + 30, panelY + 5 + i * rowH, panelW - 60, rowH - 4, 7);
                    }
                }
                g.setColor(0xFFFFFF);
                int buttonCount = menuState == 0 ? castingUnit.attributes[37] : castingUnit.extraSkills[0];
                // When there are more entries than rows, the window starts at worldOffsetX.
                // Otherwise every entry is drawn from the top.
                if (buttonCount > visible) {
                    for (int i = 0; i < visible; i++) {
                        short skillId = menuState == 0 ? castingUnit.attributes[38 + i + worldOffsetX] : castingUnit.extraSkills[1 + i + worldOffsetX];
                        g.drawString(attributeNames[GameData.skills[skillId][0]], GameCanvas.centerX, panelY + 7 + i * rowH, 17);
                    }
                } else {
                    short skillOwner = menuState == 0 ? castingUnit.attributes[37] : castingUnit.extraSkills[0];
                    for (int i = 0; i < skillOwner; i++) {
                        short skillId = menuState == 0 ? castingUnit.attributes[38 + i] : castingUnit.extraSkills[1 + i];
                        g.drawString(attributeNames[GameData.skills[skillId][0]], GameCanvas.centerX, panelY + 7 + i * rowH, 17);
                    }
                }
                short selectedSkill = menuState == 0 ? castingUnit.attributes[38 + cursorIndex + worldOffsetX] : castingUnit.extraSkills[1 + cursorIndex + worldOffsetX];
                // The cost shown in the description adds 2 per point of attributes[0]. A base of
                // 10 with attributes[0] = 3 shows 16.
                int cost = GameData.skills[selectedSkill][6] + castingUnit.attributes[0] * 2;
                short owner = menuState == 0 ? castingUnit.attributes[37] : castingUnit.extraSkills[0];
                if (owner != 0) {
                    drawWrappedText(g, (attributeNames[GameData.skills[selectedSkill][2]] + "。魔法消耗：" + cost), panelX + 16, panelY + 23 + visible * rowH, panelW - 30, panelH - 50 - visible * rowH, 5251333, false);
                }
                break;
            case 2:
                Background.draw(g);
                ItemGrid.paint(g);
                ItemGrid.handleInput();
                break;
            default:
                break;
        }
    }

    public static void buildItemList(int[] ids, int mode) {
        battleFont.setArea(ids, 27);
        battleFont.reset();
        battleFont.headerVisible = false;
        Unit unitRef = Unit.getUnit(0, battleIndex);
        switch (mode) {
            case 5:
                battleFont.textOnly = false;
                // The stock list starts at 1, so inventory slot 0 is never listed. Each item
                // occupies 14 shorts in GameData.items, with its type in column 8.
                for (int i = 1; i < Unit.inventory.length; i++) {
                    if (Unit.inventory[i] > 0 && GameData.items[(i * 14) + 8] != 5) {
                        battleFont.addEntry(i * 14, Unit.inventory[i]);
                    }
                }
                break;
            case 4:
                battleFont.textOnly = false;
                for (int i = 0; i < GameData.shopLists[Unit.shopIndex].length; i++) {
                    // Count -1 marks shop entries and -2 marks skill entries, where an inventory
                    // entry would show a stock count.
                    battleFont.addEntry(GameData.shopLists[Unit.shopIndex][i] * 14, -1);
                }
                break;
            case 6:
                battleFont.textOnly = false;
                for (int i = 0; i < unitRef.attributes[37]; i++) {
                    battleFont.addEntry(unitRef.attributes[38 + i] * 14, -2);
                }
                break;
            case 7:
                battleFont.textOnly = false;
                for (int i = 0; i < Unit.inventory.length; i++) {
                    if (Unit.inventory[i] > 0 && GameData.items[(i * 14) + 8] == 3) {
                        battleFont.addEntry(i * 14, Unit.inventory[i]);
                    }
                }
                break;
            case 0:
            case 1:
                battleFont.headerVisible = true;
                battleFont.textAnchor = 17;
                battleFont.appendChar('+');
                battleFont.appendText(attributeNames[mode == 0 ? 31 : 32]);
                break;
            case 10:
                battleFont.headerVisible = true;
                battleFont.textAnchor = 17;
                break;
            case 11:
                battleFont.headerVisible = true;
                battleFont.appendChar('+');
                break;
            default:
                break;
        }
        battleFont.layout();
        // This test is true for every mode from 0 to 11, so those lists always jump to the top and
        // select the first entry. Only other modes keep the previous selection, unless
        // resetSelection is set, and rebuild the tip.
        if (!((mode >= 0 && mode <= 11) || mode == 2)) {
            battleFont.setSelection(resetSelection ? 0 : battleFont.getSelected());
            BattleScene.updateItemTip(battleFont);
        } else {
            battleFont.scrollOffset = 0;
            battleFont.select(0);
        }
    }

    public static void drawSkipButton(String label, Graphics g, int x, int y) {
        drawFrame(g, GameCanvas.screenWidth - GameCanvas.charWidth * 2 - 10, GameCanvas.screenHeight - GameCanvas.softKeyHeight - 6, GameCanvas.charWidth * 2 + 10, GameCanvas.softKeyHeight, 15920805, 1);
        g.setColor(0);
        // Anchor 24 is RIGHT | TOP, so the text ends 5 pixels from the right edge.
        g.drawString("跳过", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 6, 24);
    }

    public static void drawPanels(Graphics g) {
        worldSprite.computeBounds(panelBounds, 2);
        // Both frames are placed using frame 2's bounds in panelBounds[2] and [3], against the
        // bottom-left and bottom-right corners.
        worldSprite.drawFrameRef(g, 2, 0, GameCanvas.screenHeight - panelBounds[3], false);
        worldSprite.drawFrameRef(g, 3, GameCanvas.screenWidth - panelBounds[2], GameCanvas.screenHeight - panelBounds[3], false);
    }

    public static void scrollList(PagedText list) {
        // If both keys are held, up wins.
        if (GameCanvas.isKeyHeld(32768)) {
            list.scroll(-4);
        } else if (GameCanvas.isKeyHeld(32769)) {
            list.scroll(4);
        }
    }

    // Builds the description line of the selected item and measures its width.
    public static void updateItemTip(PagedText panel) {
        int selectedIndex = panel.getSelected();
        if (selectedIndex == -1) {
            subtitleText = "";
        } else {
            int itemOffset;
            short nameId;
            short slotType;
            // A nonzero pad moves the name column forward by pad * 10 shorts.
            if (panel.pad != 0) {
                itemOffset = panel.getCell(selectedIndex, 0);
                nameId = GameData.items[itemOffset + panel.pad * 10 + 7];
                slotType = GameData.items[itemOffset + 8];
            } else {
                itemOffset = panel.getCell(selectedIndex, 0);
                nameId = GameData.items[itemOffset + 7];
                slotType = GameData.items[itemOffset + 8];
            }

            String suffix = "";
            switch (slotType) {
                case -2:
                case -1:
                    suffix = " 消耗真气:" + GameData.items[itemOffset + 9];
                    break;
                case 0:
                    suffix = " 暴击率:+" + GameData.items[itemOffset + 10] + " 暴击:+" + GameData.items[itemOffset + 11] + " 攻击:+" + GameData.items[itemOffset + 2] + " 价格:" + GameData.items[itemOffset + 9];
                    break;
                case 1:
                    suffix = " 防御:+" + GameData.items[itemOffset + 3] + " 价格:" + GameData.items[itemOffset + 9];
                    break;
                case 2:
                    suffix = " 防御力:+" + GameData.items[itemOffset + 3] + " 价格:" + GameData.items[itemOffset + 9];
                    break;
                case 3:
                    // Only positive restore values are listed, and the price is always appended.
                    if (GameData.items[itemOffset + 0] > 0) {
                        suffix += " 血:+" + GameData.items[itemOffset + 0];
                    }
                    if (GameData.items[itemOffset + 1] > 0) {
                        suffix += "  真气:+" + GameData.items[itemOffset + 1];
                    }
                    suffix += " 价格:" + GameData.items[itemOffset + 9];
                    break;
                default:
                    break;
            }
            // A name id of -1 clears the tip.
            BattleScene.subtitleText = nameId == -1 ? "" : (attributeNames[nameId] + suffix);
        }

        int length = BattleScene.subtitleText.length();
        BattleScene.subtitleWidth = 0;
        for (int i = 0; i < length; i++) {
            BattleScene.subtitleWidth = BattleScene.subtitleWidth + GameCanvas.font.charWidth(BattleScene.subtitleText.charAt(i));
        }
        // The width is the sum of the per-character widths. The tip restarts from the left edge.
        BattleScene.subtitleX = 0;
    }

    public static void showReward(int type, int value, int sending) {
        int n = 0;
        dialogSource = value;
        // n walks the row two shorts at a time, so n >> 1 is the line being filled and, after the
        // loop, the number of lines. Row 5 has 12 shorts, giving 6 lines.
        while (n < dropTable[type].length) {
            BattleScene.dialogLines[n >> 1] = attributeNames[dropTable[type][n]];
            BattleScene.dialogLineTypes[n >> 1] = (byte) dropTable[type][n + 1];
            n += 2;
        }
        // Continuing is allowed only for rows 1 and 2. A title is shown only when sending is 0 or
        // more.
        BattleScene.showDialog(n >> 1, sending >= 0 ? attributeNames[sending] : null, 0, type == 1 || type == 2, type);
        if (type == 5) {
            // With centerX 120 and maxLevel 35, bonusScore is 67 and bonusLives is 73.
            BattleScene.bonusScore = GameCanvas.centerX - maxLevel - 18;
            BattleScene.bonusLives = GameCanvas.centerX - maxLevel - 12;
            BattleScene.menuColumn = 1;
            BattleScene.battleRound = 1;
        }
    }

    public static void showDialog(int nLine, String title, int bgColor, boolean canContinue, int type) {
        resetScroll();
        GameCanvas.resetKeys();
        BattleScene.dialogType = type;
        BattleScene.dialogTitle = title;
        BattleScene.dialogLineCount = nLine;
        BattleScene.canContinue = canContinue;
        if (BattleScene.dialogLineCount == 1) {
            // Height is the number of lines, plus one for the title, times the line height, plus
            // 22. A single line uses the canvas font height. For example, 2 lines with a title at
            // lineHeight 16 give 70.
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 22;
        } else {
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * battleFont.lineHeight + 22;
        }
        BattleScene.dialogBounds[2] = GameCanvas.screenWidth - 20;
        if (type == 0) {
            BattleScene.dialogBounds[2] = 195;
        }
        BattleScene.dialogBounds[0] = GameCanvas.centerX - (BattleScene.dialogBounds[2] >> 1);
        BattleScene.dialogBounds[1] = GameCanvas.centerY - (BattleScene.dialogBounds[3] >> 1);
        BattleScene.dialogBounds[4] = 0;
        BattleScene.dialogBounds[5] = 0;
        BattleScene.dialogShown = true;
        BattleScene.dialogExtra = bgColor;
        BattleScene.error_code = -1;
        BattleScene.shopItemId = 0;
        // Type -2 replaces the height with a +20 margin and always uses the full width, less 20.
        if (type == -2) {
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 20;
            BattleScene.dialogBounds[2] = GameCanvas.screenWidth - 20;
        }
        // The background stays hidden while the dialog is shown.
        Background.visible = false;
    }

    public static void showResult(int index, int sending) {
        int nLine = 0;
        switch (sending) {
            case 1: {
                BattleScene.dialogTitle = "战斗获得";
                nLine = 1;
                // The multiplier appears in the text only at difficulty 3, but the money added is
                // always multiplied by difficulty.
                BattleScene.dialogLines[0] = "获得银两" + (difficulty == 3 ? (Unit.rewards[1] + "*" + difficulty) : (Unit.rewards[1] + "")) + "两";
                Unit.money += Unit.rewards[1] * difficulty;
                break;
            }
            case 2: {
                BattleScene.dialogTitle = "战斗获得";
                nLine = 1;
                BattleScene.dialogLines[0] = "获得:" + itemName(Unit.rewards[index] * 14) + " x " + Unit.rewards[index + 1];
                Unit.addItem(Unit.rewards[index], Unit.rewards[index + 1]);
                break;
            }
            case 0: {
                Unit unit = Unit.units[0][index];
                BattleScene.dialogTitle = attributeNames[unit.getAttribute(7)];
                int n = Unit.rewards[0];
                nLine = 1;
                // At the cap only the cap message is shown, and no experience is added.
                if (Unit.expLocked || (unit.attributes[1] == GameData.config[35] && !Unit.levelCapLifted)) {
                    BattleScene.dialogLines[0] = "对不起,您已到达等级上限!";
                    break;
                }
                // The text shows the multiplier only in chapter 2, but the experience added is
                // always n * chapter.
                BattleScene.dialogLines[0] = "获得经验" + (chapter == 2 ? (n + "*" + chapter) : (n + "")) + "点";
                bossHp = unit.attributes[0];
                int delta = unit.addExperience(n * chapter);
                if (delta <= 0) break;
                BattleScene.dialogLines[1] = "升级到" + delta + "级";
                nLine++;
                BattleScene.hintFlagA = true;
                // bossHp still holds attributes[0] from before addExperience. If delta skips more
                // than one level, the new value is stored in bossMaxHp and stage 4 is queued, so
                // that case 3 can check each level one at a time.
                if (delta > bossHp + 1) {
                    bossMaxHp = delta;
                    nextStage = 4;
                    break;
                }
                if (unit.learnSkillAtLevel(delta) < 0) break;
                nextStage = 4;
                break;
            }
            case 3: {
                BattleScene.dialogTitle = "系统提示";
                Unit unit = Unit.units[0][index];
                nLine = 2;
                // Advances bossHp by one level per call and checks whether a skill is learned at
                // that level. Two lines are always shown, even when no skill is learned.
                bossHp++;
                if (unit.learnSkillAtLevel(bossHp) >= 0) {
                    BattleScene.hintFlagB = true;
                    BattleScene.dialogLines[0] = "您学习到一个新技能";
                    BattleScene.dialogLines[1] = "请在技能界面中查看";
                } else {
                    jumpHeight = 30;
                }
                break;
            }
            default:
                nLine = 0;
                break;
        }
        BattleScene.showDialog(nLine, BattleScene.dialogTitle, -1, false, -2);
    }

    public static void showTaskUpdate(int index) {
        BattleScene.dialogTitle = "任务更新";
        // Task texts sit at every second entry from 272, so index 3 reads entry 278.
        BattleScene.dialogLines[0] = attributeNames[272 + index * 2];
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showMessage(String string) {
        BattleScene.dialogTitle = "系统提示";
        BattleScene.dialogLines[0] = string;
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showTitledMessage(String string, String string2) {
        BattleScene.dialogTitle = string2;
        BattleScene.dialogLines[0] = string;
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showTwoLineDialog(String string, String string2, String string3, int n) {
        BattleScene.dialogLines[0] = string2;
        BattleScene.dialogLines[1] = string3;
        BattleScene.showDialog(2, string, 0, false, n);
    }
}
