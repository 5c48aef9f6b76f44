import javax.microedition.lcdui.Graphics;

public class BattleScene {
    public static boolean active = false;
    public static boolean optionPending = false;
    static String[] attributeNames;
    static SpriteFrame arrowButtons;
    static SpriteFrame effect;
    static int[] attrA = new int[6];
    static int[] attrD = new int[6];
    static boolean dialogShown;
    static int dialogType;
    static boolean bonusActive = false;
    static boolean enabled;
    static boolean layoutDirty;
    static int cursorIndex;
    static int scrollOffset2;
    static int cursorIndex2;
    static byte gameSpeed = 1;
    static int killStreak = 0;
    static boolean exitRequested = false;
    static int battleRound = 1;




    public static void drawScreen(Graphics graphics, int screen, int offsetX, int offsetY, boolean redraw) {
        switch (screen) {
            case 0:
                GameCanvas.drawBackground(graphics);
                // attrA holds the list box as x, y, width and height. It is recomputed only once
                // each time layoutDirty is set.
                if (layoutDirty == true) {
                    attrA[0] = 20;
                    attrA[1] = 40;
                    attrA[2] = GameCanvas.width - 40 / 2;
                    attrA[3] = GameCanvas.height - 100;
                    layoutDirty = false;

                    buildItemList(attrA, screen);

                }

                graphics.setColor(0xffff00);
                graphics.setColor(0x502105);
                drawMainMenu(graphics);

                break;
            case 1:
                GameCanvas.drawBackground(graphics);
                if (layoutDirty == true) {
                    attrA[0] = 20;
                    attrA[1] = 40;
                    attrA[2] = GameCanvas.width - 40 / 2;
                    attrA[3] = GameCanvas.height - 100;
                    layoutDirty = false;

                    buildItemList(attrA, screen);

                }

                graphics.setColor(0xffff00);
                graphics.setColor(0x502105);

                SmsPayManager.getInstance().drawInfo(graphics);
                break;
            case 2:
                Background.drawBackground(graphics);


                int n = 135 + 27;
                int n1 = 147 + 39;
                int sx = GameCanvas.centerX;
                int sy = GameCanvas.centerY - (n1 >> 1) + 25;
                // Row pitch is the font height plus 12. With a 16-pixel font the five rows sit 28
                // pixels apart.
                int n4 = 12 + GameCanvas.font.getHeight();
                int i=0;

                UiRenderer.drawWindowFrame(graphics, GameCanvas.centerX - (n >> 1) - 10, GameCanvas.centerY - ((40 + 5 * n4) >> 1) - 27, n + 10 * 2, (40 + 5 * n4) + 54);
                UiRenderer.drawPanel(graphics, 0, GameCanvas.centerX - (n >> 1), GameCanvas.centerY - ((40 + 5 * n4) >> 1), n, (40 + 5 * n4), 4);


                // n is reused here, changing from the panel width 162 to the button width 136.
                for (n = 162 - 13 * 2, i = 0; i < 5; i++) {
                    if (cursorIndex == i) {
                        UiRenderer.drawButton(graphics, "", (sx - ((n) / 2)), sy + (i * n4) - 3, n, n4 - 6, 8);
                        graphics.setColor(0x502105);
                        // Labels come from attributeNames[10] to [14]. Row 2 also shows a suffix
                        // that depends on enabled.
                        graphics.drawString(attributeNames[(10 + i)] + ((i == 2) ? enabled ? "\u5f00" : "\u5173" : ""), sx, sy + (n4 * i), 0x10 | 0x1);
                        arrowButtons.drawFrameRef(graphics, 1, (GameCanvas.centerX - 50), (sy + (n4 * i) - (20) / 2), true);
                        arrowButtons.drawFrameRef(graphics, 1, (GameCanvas.centerX + 50), (sy + (n4 * i) - (20) / 2), false);
                    } else {
                        UiRenderer.drawButton(graphics, "", (sx - ((n) / 2)), sy + (i * n4) - 3, n, n4 - 6, 7);
                        graphics.setColor(0xeac155);
                        graphics.drawString(attributeNames[(10 + i)] + ((i == 2) ? enabled ? "\u5f00" : "\u5173" : ""), sx, sy + (n4 * i), 0x10 | 0x1);


                    }
                }
                // Touch input is ignored while pointerLocked is set.
                if (GameCanvas.pointerLocked == false) {
                    for (i = 0; i < 5; i++) {
                        UiRenderer.setRect(UiRenderer.rect, (sx - ((n) / 2)), (sy + (i * n4) - 3), (sx - ((n) / 2)) + n, sy + (i * n4) - 3 + (n4 - 6));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            // The first tap moves the cursor. A second tap on the same row flags
                            // the option for handling elsewhere.
                            if (cursorIndex != i) {
                                cursorIndex = i;
                            } else {
                                optionPending = true;
                            }
                        }
                    }
                    // Bottom-right touch area two characters wide, starting two and a half
                    // characters from the right edge. With 12-pixel characters it spans width-30
                    // to width-6, and a touch switches to menu 7.
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2), GameCanvas.height - UiRenderer.fontHeight, ((GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2) + (UiRenderer.charWidth * 2)), GameCanvas.height);
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        changeMenu(7);
                    }
                }
                break;
            case 3:{
                Background.drawBackground(graphics);

                int k=0;
                int n2 = 135 + 27;
                int n3 = 220;
                int sx2 = GameCanvas.centerX;
                int sy2 = GameCanvas.centerY - (n3 >> 1) + 25;
                int n6 = 12 + GameCanvas.font.getHeight();

                UiRenderer.drawWindowFrame(graphics, GameCanvas.centerX - (n2 >> 1) - 10, GameCanvas.centerY - ((40 + 5 * n6) >> 1) - 27, n2 + 10 * 2, (5 * n6 + 10) + 54);
                UiRenderer.drawPanel(graphics, 0, GameCanvas.centerX - (n2 >> 1), GameCanvas.centerY - ((40 + 5 * n6) >> 1), n2, (5 * n6) + 10, 4);


                for (k = 0, n2=162 - 13 * 2; k < ((active) ? (5) : (5)); k++) {
                    if (cursorIndex == k) {
                        UiRenderer.drawButton(graphics, "", (sx2 - ((n2) / 2)), sy2 + (k * n6) - 10, n2, n6 - 6, 8);
                        graphics.setColor(0xffffff);
                        graphics.drawString(attributeNames[(10 + k)] + ((k == 2) ? enabled ? "\u5f00" : "\u5173" : ""), sx2, -7 + sy2 + (n6 * k), 0x10 | 0x1);
                        arrowButtons.drawFrameRef(graphics, 1, (GameCanvas.centerX - 50), sy2 + (n6 * k) - 17, true);
                        arrowButtons.drawFrameRef(graphics, 1, (GameCanvas.centerX + 50), sy2 + (n6 * k) - 17, false);
                    } else {
                        UiRenderer.drawButton(graphics, "", (sx2 - ((n2) / 2)), sy2 + (k * n6) - 10, n2, n6 - 6, 7);
                        graphics.setColor(0xffffff);
                        graphics.drawString(attributeNames[(10 + k)] + ((k == 2) ? enabled ? "\u5f00" : "\u5173" : ""), sx2, -7 + sy2 + (n6 * k), 0x10 | 0x1);


                    }
                }
                if (GameCanvas.pointerLocked == false) {
                    for (k = 0; k < ((active) ? (5) : (5)); k++) {
                        UiRenderer.setRect(UiRenderer.rect, (sx2 - ((n2) / 2)), (sy2 + (k * n6) - 3), (sx2 - ((n2) / 2)) + n2, sy2 + (k * n6) - 3 + (n6 - 6));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            if (cursorIndex != k) {
                                cursorIndex = k;
                            } else {
                                optionPending = true;
                            }
                        }
                    }
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2), GameCanvas.height - UiRenderer.fontHeight, ((GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2) + (UiRenderer.charWidth * 2)), GameCanvas.height);
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        changeMenu(7);
                    }
                }
                break;
            }

            case 4:
                Background.drawBackground(graphics);
                int y = 30;

                int h = 100;


                UiRenderer.drawWindowFrame(graphics, UiRenderer.originX - 7 - 15, UiRenderer.originY, 244, 220);
                UiRenderer.drawPanel(graphics, 0x6f4618, UiRenderer.originX - 15, UiRenderer.originY + 26, 230, 168, 4);


                int headerHeight = 40;
                graphics.setColor(0x502105);
                // The title is chosen by Unit.mapData, counting from attributeNames[45].
                graphics.drawString(attributeNames[(45 + Unit.mapData)], GameCanvas.centerX, y + (headerHeight >> 1) + 30, 0x10 | 0x1);

                // Number of visible rows in the item list. The scroll range is the item count
                // minus this.
                int m = 3;
                if (layoutDirty == true) {


                    attrA[0] = ((GameCanvas.width - 200 - 30) >> 1);
                    attrA[1] = y + headerHeight;
                    attrA[2] = 230;
                    attrA[3] = m * GameCanvas.font.getHeight();
                    layoutDirty = false;

                }

                if (GameCanvas.isKeyPressed(0x8000) != false) {
                    // Keys are ignored while the quantity popup is open, so the selection cannot
                    // change under it.
                    if (exitRequested == false) {
                        cursorIndex2--;
                        if (cursorIndex2 < 0) {
                            cursorIndex2 = 0;

                            --scrollOffset2;
                            if (scrollOffset2 < 0) {
                                // Moving up past the first item wraps to the last page with the
                                // cursor on its bottom row. With 8 items that is offset 5, row 2,
                                // which is item 7.
                                scrollOffset2 = GameData.levelItems[Unit.level].length - m;
                                cursorIndex2 = 2;
                            }
                        }
                        resetScroll();
                    }
                }

                if (GameCanvas.isKeyPressed(0x8001) != false) {
                    if (exitRequested == false) {
                        cursorIndex2++;
                        // When the list is shorter than a page, down stops at the last item. On a
                        // full page the cursor stays on row 2 and the list scrolls, wrapping back
                        // to the top once the last item is already selected.
                        if (cursorIndex2 > GameData.levelItems[Unit.level].length - 1) {
                            cursorIndex2 = GameData.levelItems[Unit.level].length - 1;

                        } else if (cursorIndex2 > m - 1) {

                            cursorIndex2 = m - 1;
                            if ((scrollOffset2 + cursorIndex2) < GameData.levelItems[Unit.level].length - 1) {
                                ++scrollOffset2;
                            } else {
                                scrollOffset2 = 0;
                                cursorIndex2 = 0;
                            }
                        }
                        resetScroll();
                    }
                }





                drawFrame(graphics, attrA[0], attrA[1], attrA[2], attrA[3] + 50, 13352821, 3);
                // The lower box holds the description and ends 30 pixels above the bottom of the
                // screen.
                drawFrame(graphics, attrA[0], attrA[1] + attrA[3] + 50, attrA[2], GameCanvas.height - attrA[1] - attrA[3] - 80, 13352821, 3);

                int temp2 = 0;
                // Lists longer than one page get buttons, a scroll bar and a 10-pixel gap per row.
                // Shorter lists draw plain text with a 5-pixel gap and mark the cursor row in red.
                if (GameData.levelItems[Unit.level].length > m) {


                    for (temp2 = 0; temp2 < m; temp2++) {

                        if (temp2 == cursorIndex2) {
                            UiRenderer.drawButton(graphics, "", (attrA[0] + 10), ((attrA[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), attrA[2] - 34,
                                    GameCanvas.font.getHeight() + 5, 6);

                        } else {
                            UiRenderer.drawButton(graphics, "", (attrA[0] + 10), ((attrA[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), attrA[2] - 34,
                                    GameCanvas.font.getHeight() + 5, 9);


                        }
                        graphics.setColor(0x502105);

                        // Each item takes 14 consecutive entries in itemData. Offset 6 is the name
                        // index into attributeNames, 7 the description index, 9 the base price and
                        // 11 the effect frame.
                        byte item = GameData.levelItems[Unit.level][temp2 + scrollOffset2];
                        graphics.drawString(attributeNames[GameData.itemData[item * 14 + 6]], (attrA[0] + 35), ((32 + attrA[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 10))), 0x00 | 0x00);

                        if (bonusActive) {
                            // The listed price is the base times 11 with the bonus and times 10
                            // without it.
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 11 + "\u4e24", ((attrA[0]) +
                                            (attrA[2]) - 30),
                                    ((32 + attrA[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 10))), 0x10 | 0x08);
                        } else {
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 10 + "\u4e24", ((attrA[0]) +
                                            (attrA[2]) - 30),
                                    ((32 + attrA[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 10))), 0x10 | 0x08);
                        }
                        effect.drawFrameRef(graphics, GameData.itemData[item * 14 + 11], attrA[0] + 15, ((34 + attrA[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 10))), false);

                    }
                    UiRenderer.drawScrollBar(graphics, (attrA[0] + attrA[2] - 20), 30 + attrA[1], attrA[3] + 26, scrollOffset2, GameData.levelItems[Unit.level].length - m, 1);
                } else {
                    for (temp2 = 0; temp2 < GameData.levelItems[Unit.level].length; temp2++) {
                        if (temp2 == cursorIndex2) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0x000000);

                        }


                        byte item = GameData.levelItems[Unit.level][temp2 + scrollOffset2];
                        graphics.drawString(attributeNames[GameData.itemData[item * 14 + 6]], (attrA[0] + 35), ((32 + attrA[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 5))), 0x00 | 0x00);
                        if (bonusActive) {

                            graphics.drawString(GameData.itemData[item * 14 + 9] * 11 + "\u4e24", ((attrA[0]) +
                                            (attrA[2]) - 30),
                                    ((32 + attrA[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 5))), 0x10 | 0x08);
                        } else {
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 10 + "\u4e24", ((attrA[0]) +
                                            (attrA[2]) - 30),
                                    ((32 + attrA[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 5))), 0x10 | 0x08);
                        }
                        effect.drawFrameRef(graphics, GameData.itemData[item * 14 + 11], attrA[0] + 15, ((32 + attrA[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 5))), false);

                    }


                }
                graphics.setColor(0x502105);

                UiRenderer.drawButton(graphics, Unit.money + "", GameCanvas.centerX - 15,
                        GameCanvas.height - ((GameCanvas.height - 220) >> 1) - 20, 40 * 2 - UiRenderer.attackWidth *
                                2, UiRenderer.attackHeight - 2, 1);
                arrowButtons.drawFrameRef(graphics, 26, GameCanvas.centerX - 40, GameCanvas.height - ((GameCanvas.height - 220) >> 1) - 20, false);


                UiRenderer.drawPanel(graphics, 0xCB9940, (attrA[0] + 10),
                        (attrA[1] + attrA[3] + 60), (attrA[2] - 20), (GameCanvas.height - attrA[1] - attrA[3] - 145), 1);


                // description of the selected item
                byte item = GameData.levelItems[Unit.level][cursorIndex2 + scrollOffset2];

                // The description wraps inside the lower panel. It uses the item at the cursor row
                // plus the scroll offset.
                drawWrappedText(graphics, attributeNames[GameData.itemData[item * 14 + 7]], attrA[0] + 20, attrA[1] + attrA[3] + 60 + 5, attrA[2] - 55, GameCanvas.height - attrA[1] - attrA[3] - 145 - 10, 0x502105, false);

                // quantity popup
                if (exitRequested != false) {
                    // b and c are the popup size. c fits three text lines plus 10 pixels of
                    // padding at the top and bottom.
                    int b = 130;
                    int c = GameCanvas.font.getHeight() * 3 + 10 * 2;

                    UiRenderer.drawPanel(graphics, 0xfcffb4, GameCanvas.centerX - (b >> 1),
                            GameCanvas.centerY - (c >> 1), b, c, 1);
                    graphics.setColor(0x1e1501);
                    graphics.drawString(attributeNames[GameData.itemData[item * 14 + 6]], GameCanvas.centerX,
                            GameCanvas.centerY - (c >> 1) + 5, 0x10 | 0x1);

                    if (bonusActive) {

                        // Total price is base price times quantity times 11 with the bonus, or
                        // times 10 without it. A base of 5 and a quantity of 3 give 165 or 150.
                        killStreak = GameData.itemData[item * 14 + 9] * gameSpeed * 11;
                    } else {

                        killStreak = GameData.itemData[item * 14 + 9] * gameSpeed * 10;
                    }
                    graphics.drawString("\u603b\u4ef7\uff1a" + killStreak, GameCanvas.centerX, GameCanvas.centerY - (c >> 1) +
                            5 + GameCanvas.font.getHeight() * 2 + 10, 0x10 | 0x1);
                    graphics.setColor(0x6f4618);
                    graphics.fillRect(GameCanvas.centerX - ((b - 60) >> 1), GameCanvas.centerY - (c >> 1) +
                            5 + GameCanvas.font.getHeight() + 2, (b - 60), GameCanvas.font.getHeight() + 4);
                    graphics.setColor(0xfff799);
                    graphics.drawString(gameSpeed + "", GameCanvas.centerX, GameCanvas.centerY - (c >> 1) + 5 +
                            GameCanvas.font.getHeight() + 4, 0x10 | 0x1);

                    arrowButtons.drawFrameRef(graphics, 4, GameCanvas.centerX - ((b - 60) >> 1) - 14, GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, false);
                    arrowButtons.drawFrameRef(graphics, 4, GameCanvas.centerX + ((b - 60) >> 1) + 14, GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, true);
                    // Fills attrD with the size of arrow frame 4. attrD[2] and attrD[3] size the
                    // touch rectangles below, so this must run before them.
                    arrowButtons.computeBounds(attrD, 4);

                    gameSpeed = (byte) moveCursor(gameSpeed, 1, 11, 2);
                    if (GameCanvas.pointerLocked == false) {

                        UiRenderer.setRect(UiRenderer.rect, (GameCanvas.centerX - ((b - 60) >> 1) - 14), GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, (GameCanvas.centerX - ((b - 60) >> 1) - 14) + attrD[2], GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6 + attrD[3]);
                        // The touch arrows keep the quantity within 1 to 10.
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            --gameSpeed;
                            if (gameSpeed < 1) {
                                gameSpeed = 1;
                            }
                        }


                        UiRenderer.setRect(UiRenderer.rect, (GameCanvas.centerX + ((b - 60) >> 1)), GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, GameCanvas.centerX + ((b - 60) >> 1) + attrD[2], GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6 + attrD[3]);
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            ++gameSpeed;
                            if (gameSpeed > 10) {
                                gameSpeed = 10;
                            }
                        }

                    }
                }

                if (GameCanvas.pointerLocked == false) {
                    if (exitRequested == false) {
                        for (temp2 = 0; temp2 < m; temp2++) {
                            UiRenderer.setRect(UiRenderer.rect, (attrA[0] + 10), ((attrA[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), (attrA[0] + 10) + attrA[2] -
                                    34, ((attrA[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))) + GameCanvas.font.getHeight() + 5);
                            // The first tap selects a row. Tapping the selected row again opens
                            // the quantity popup.
                            if (GameCanvas.isTouched(UiRenderer.rect)) {
                                if (temp2 != cursorIndex2) {
                                    cursorIndex2 = temp2;
                                } else {
                                    exitRequested = true;
                                }

                            }
                        }
                        // Dragging the scroll bar can move the offset. Its range is the item count
                        // minus 3.
                        scrollOffset2 = UiRenderer.getTouchedIndex((attrA[0] + attrA[2] - 20), 30 + attrA[1], attrA[3] + 26, scrollOffset2, GameData.levelItems[Unit.level].length - m);
                    }
                    // confirm button
                    UiRenderer.setRect(UiRenderer.rect, 20, (UiRenderer.originY + 220 - 20), 40,
                            (UiRenderer.originY + 220));
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        // The total in killStreak is only refreshed while the quantity popup is
                        // drawn above. A purchase deducts that total from Unit.money and then
                        // resets the quantity to 1.
                        if (killStreak > Unit.money) {
                            showMessage("\u94f6\u4e24\u4e0d\u8db3!");

                        } else {
                            exitRequested = !exitRequested;

                            Unit.money -= killStreak;
                            Unit.purchase(GameData.levelItems[Unit.level][cursorIndex2 + scrollOffset2], gameSpeed);
                            gameSpeed = 1;
                        }

                    }
                    // back button
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - 40), (UiRenderer.originY + 220 - 20),
                            GameCanvas.width - 20, (UiRenderer.originY + 220));
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        // Closing the popup resets the quantity and returns at once, so the same
                        // tap cannot also leave the screen.
                        if (exitRequested != false) {
                            gameSpeed = 1;
                            exitRequested = false;

                            return;
                        }
                        // Leaving with the bonus active clears it and queues dialog type 5 for the
                        // next menu.
                        if (bonusActive != false) {
                            bonusActive = false;
                            dialogType = 5;
                            cursorIndex2 = 0;
                            dialogShown = true;
                            changeMenu(7);
                            return;
                        }
                        // A plain exit resets the list position, so the next visit starts on the
                        // first item.
                        Background.redraw = true;
                        cursorIndex2 = 0;
                        scrollOffset2 = 0;

                        changeMenu(7);
                    }
                }
                break;
            default:
                break;

        }
    }
}
