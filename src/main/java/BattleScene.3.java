import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
	public static boolean paused = false;
	public static boolean encounterEnabled = true;
	public static boolean active = false;
	public static boolean autoSave = true;
	public static boolean debugMode;
	public static boolean inBattle = false;
	public static boolean optionPending = false;
	public static boolean actionPending = false;
	public static int[] pos = new int[2];
	public static final String[] baxianImageNames = { "baxian1", "baxian2",
			"baxian3" };
	static int currentMapIndex;
	static String[] attributeNames;
	static int columnCount;
	static int currentLevel = -1;
	static Renderer loadingScreen;
	static SpriteFrame arrowButtons;
	static Image loadingBar;
	static Image iconImage;
	boolean dirty = false;
	static Group[] textRenderers;
	static Font2 fontMetrics;
	static boolean dialogShown;
	static int dialogType;
	static boolean dialogOpen2;
	static boolean dialogLeftAligned;
	static boolean bonusActive = false;
	static boolean confirmPending = false;
	static boolean fromMainMenu;
	static int battleState;
	static int jumpHeight;
	static boolean hasEquipped;
	static int nextStage;
	static int cutsceneStep;
	static final short[][] mapData = { { 0, 0, 0, 105, 370 } };
	static boolean enabled;
	static int returnState2;
	static int currentState;
	static int frameCounter;
	static int previousState;
	static int menuMode;
	public static TaskPanel subScreen;
	public static int defaultState = -100;
	static int cursorIndex;
	static boolean inSaveList = false;
	public static Image backgroundImage;
	public static String[] hintTexts;
	public static int scrollOffset;
	static boolean needSave = false;
	static int overlayColor = 0x55000000;
	public static short[][] eventTable = new short[200][4];
	static boolean canContinue = true;
	static boolean fadeActive = false;
	static int[] keyCodes;
	static boolean inSubMenu = false;
	static int cursorIndex2;
	static int scrollOffset2;
	String[] saveNames = { "", "", "" };
	String[] saveDescriptions = { "", "", "" };
	public static int saveCount;
	public static int chapter = 1;
	public static int difficulty = 1;
	public static boolean dialogOpen = false;
	public static boolean encounterMenu = false;
	byte imageIndex = 0;
	static byte gameSpeed = 1;
	static int killStreak = 0;
	static boolean exitRequested = false;
	static int battleRound = 1;
	static Unit currentEffect = null;
	int arrowCount = 0;
	static int activeIndex = -1;

	/**
	 * Runs one frame of the screen state machine: it draws the screen for currentState and reacts
	 * to keys pressed this frame. Always returns true.
	 */
	public boolean paintScreen(Graphics screen) {

		screen.setFont(GameCanvas.font);
		// toggles the no-encounter mode
		if (encounterMenu && GameCanvas.isKeyPressed(42)) {
			encounterEnabled = !encounterEnabled;
			// The mode flips on every press. The notice is shown only when no menu, dialog, sub
			// menu or event is on screen.
			if (!fromMainMenu && !dialogShown && !Unit.eventRunning && !inSubMenu) {
				if (encounterEnabled)
					showMessage("不遇敌模式关闭");
				else
					showMessage("不遇敌模式开启");
			}
		}
		frameCounter++;
		switch (currentState) {
		case 0:
			// currentState is also assigned directly, so the next frame runs state 15.
			changeState(15);
			currentState = 15;
			break;
		case 17:
			drawBattleMenu(screen, menuMode);
			if (dialogShown)
				paintMenu(screen);
			
			// This is the same item handling as the key path below, entered through
			// ItemGrid.confirmed instead of a key press.
			if (menuMode == 2 && ItemGrid.confirmed) {
				jumpHeight = ItemGrid.getSelectedItem();
				if (jumpHeight != 0) {
					battleState = 12;
					changeState(7);
					// Item 100 is spent at once and ends the session without choosing a target.
					if (jumpHeight == 100) {
						Unit.itemCounts[100]--;
						ItemGrid.refresh();
						resetSession();
					} 
					else if (GameData.itemTable[jumpHeight * 14 + 13] == 2) {
						if (!Unit.hasDeadMember(0)) {
							showMessage("无队员死亡");
							break;
						}
						nextStage = Unit.selectDeadTarget(0, false);
					} else {
						nextStage = Unit.selectTarget(0, false);
					}
				}
				ItemGrid.confirmed = false;
			}
			if ((GameCanvas.isKeyPressed(32772))
					&& !dialogShown) {
				switch (menuMode) {
				case 0:
				case 1:
					hasEquipped = GameData.skillTable[cursorIndex2][5] == 1;
					// Mode 0 reads skill ids from attributes starting at index 38, with the count
					// at 37. Mode 1 reads specialSkills starting at 1, with the count at 0. With
					// cursorIndex2 at 2 and scrollOffset2 at 3, mode 0 picks attributes[43].
					jumpHeight = menuMode == 0 ? currentEffect.attributes[38 + cursorIndex2
							+ scrollOffset2] : currentEffect.specialSkills[1 + cursorIndex2
							+ scrollOffset2];
					short power = menuMode == 0 ? currentEffect.attributes[37]
							: currentEffect.specialSkills[0];
					int counter = 0;
					// Cost is the skill's base cost plus twice attributes[0]. A base of 10 with
					// attributes[0] of 5 needs 20 from getStat(13).
					int cost = GameData.skillTable[jumpHeight][6]
							+ currentEffect.attributes[0] * 2;
					if (currentEffect.getStat(13) >= cost && power != 0) {
						if (GameData.skillTable[jumpHeight][15] == 14
								&& !Unit.hasDeadMember(0)) {
							showMessage("无队员死亡");
							break;
						}
						cursorIndex2 = 0;
						scrollOffset2 = 0;
						// Skills whose column 5 is 1 pass 1 to the target selector, all others
						// pass 0. Column 15 equal to 14 selects among dead members instead.
						arrowCount = GameData.skillTable[jumpHeight][5] == 1 ? 1
								: 0;
						if (GameData.skillTable[jumpHeight][15] == 14)
							nextStage = Unit.selectDeadTarget(arrowCount, false);
						else
							nextStage = Unit.selectTarget(
									arrowCount, false);
						// battleState is 6 for a skill and 12 for an item before the screen
						// returns to state 7.
						battleState = 6;
						changeState(7);
					}
					// A skill with zero power does nothing either way; the shortage message needs
					// a non-zero power.
					if (currentEffect.getStat(13) < cost && power != 0) {
						showMessage("魔法值不足!");
					}
					break;
				case 2:

					jumpHeight = ItemGrid.getSelectedItem();
					if (jumpHeight != 0) {
						battleState = 12;
						changeState(7);
						if (jumpHeight == 100) {
							Unit.itemCounts[100]--;
							ItemGrid.refresh();
							resetSession();
						} else if (GameData.itemTable[jumpHeight * 14 + 13] == 2) {
							if (Unit.hasDeadMember(0)) {
								nextStage = Unit.selectDeadTarget(0, false);
							} else
								showMessage("无队员死亡");
						} else {
							nextStage = Unit.selectTarget(0, false);
						}
					}
					break;

				}
			}

			if (GameCanvas.isKeyPressed(16390) && !dialogShown) {
				dialogType = 5;
				cursorIndex2 = 0;
				scrollOffset2 = 0;
				dialogShown = true;
				changeState(7);
			}

			break;
		case 2:
			GameCanvas.fillScreen(0xFFFFFF);
			loadingScreen.paint(screen);
			// The loader is released and the reference dropped before System.gc(), so its memory
			// can be reclaimed before the title screen.
			if (loadingScreen.finished) {
				showMessage(loadingScreen.result.text);
				loadingScreen.release(true);
				loadingScreen = null;
				System.gc();

				changeState(4);
			}

			break;

		case 4:
			screen.setColor(0);
			screen.setClip(0, 0, 320, 240);
			screen.fillRect(0, 0, 320, 240);
			screen.drawImage(iconImage, (GameCanvas.width - iconImage.getWidth()) >> 1, 30,
					0);
			setPhase(3);
			// attributeNames from index 0 label the title entries. Entry 2 is a toggle and gets
			// attributeNames[7] or [8] appended according to enabled.
			String label = attributeNames[0 + cursorIndex];
			if (cursorIndex == 2)
				label = new StringBuffer().append(label)
						.append(enabled ? attributeNames[7] : attributeNames[8])
						.toString();
			textRenderers[5].drawText(
					label,
					screen,
					GameCanvas.centerX + 1,
					GameCanvas.height
							- (GameCanvas.height > 220 ? 35 : 45), 17);
			arrowButtons.drawFrameRef(screen, 4, GameCanvas.centerX - 43,
					GameCanvas.height - (GameCanvas.height > 220 ? 33 : 45), false);
			arrowButtons.drawFrameRef(screen, 4, GameCanvas.centerX + 45,
					GameCanvas.height - (GameCanvas.height > 220 ? 33 : 45), true);
			if ((GameCanvas.isKeyPressed(32772))) {
				dirty = false;
				switch (cursorIndex) {
				case 0:
					// Starting or loading a game goes ahead only when requestPay returns true;
					// otherwise the title stays.
					if (SmsPayManager.getInstance().requestPay((byte) 1)) {
						scrollOffset = GameCanvas.height;
						changeState(22);
					}
					break;
				case 1:
					if (SmsPayManager.getInstance().requestPay((byte) 1)) {
						debugMode = false;
						refreshSlotInfo();
						changeState(20);
					}
					break;
				case 2:
					enabled = !enabled;
					if (enabled) {
						sendInput(0, -1);
					} else {
						resetCursor();
					}
					break;
				case 3:

					changeState(9);
					break;
				case 4:

					changeState(10);
					break;
				case 5:
					changeState(29);
					break;

				case 6:
					changeState(13);
					break;

				default:
					break;
				}
			}
			break;
		case 5:
			frameCounter = dispatchAction(currentLevel, frameCounter);
			
			GameCanvas.fillScreen(0);
			screen.setColor(0xFFFFFF);

			screen.drawString("载入中...", GameCanvas.centerX, GameCanvas.centerY + 20, 17);
			// loading bar grows with the frame counter
			screen.setClip(0, GameCanvas.height - 90, frameCounter * GameCanvas.width / 130,
					90);
			screen.setColor(0xFFDE00);
			screen.fillRect(0, GameCanvas.height - 50, frameCounter * GameCanvas.width / 130, 10);
			screen.setColor(0xD7A303);
			screen.fillRect(0, GameCanvas.height - 40, frameCounter * GameCanvas.width / 130, 5);
			// The darker inner strip starts at x 30 and is 60 px shorter than the bar, so it
			// appears only once the bar reaches 60 px.
			if (frameCounter * GameCanvas.width / 130 >= 60) {

				screen.setColor(0xBB0000);
				screen.fillRect(30, GameCanvas.height - 50, frameCounter * GameCanvas.width / 130
						- 60,
						10);
				screen.setColor(0x700A2B);
				screen.fillRect(30, GameCanvas.height - 40, frameCounter * GameCanvas.width / 130
						- 60,
						5);
			}
			screen.drawImage(loadingBar, 0, GameCanvas.height - 53, 20);

			screen
					.drawImage(loadingBar, frameCounter * GameCanvas.width / 130,
							GameCanvas.height - 53,
							24);
			drawWrappedText(screen, tipTexts[imageIndex],
					10, 20, GameCanvas.width - 20, 80,
					0xFF0000, false);

			// The world loads only on the frame where frameCounter equals exactly 130. The tip
			// index wraps to 0, so each load screen shows the next tip.
			if (frameCounter == 130) {
				imageIndex++;
				if (imageIndex > tipTexts.length - 1) {
					imageIndex = 0;
				}

				loadingBar = null;
				Unit.loadedIndex = -1;
				Background.load();
				changeState(7);
			}

			break;
		case 6:
			if ((GameCanvas.isKeyPressed(32772))
					|| GameCanvas.isKeyPressed(16390)) {
				currentLevel = cursorIndex;
				changeState(14);
			} else if (GameCanvas.isKeyPressed(16389)) {
				changeState(4);
			}
			break;
		case 7:
			if (!inSubMenu) {
				if (!inSaveList) {
					if (activeIndex >= 0)
						GameCanvas.update();
					if (paused)
						Unit.player.blinkState = !Unit.player.blinkState;
					Background.paint(screen);
					// translucent overlay over the whole screen
					if (needSave) {
						// The ARGB buffer is filled once and shared with the fade branch below, so
						// whichever branch allocates it first fixes its colour. Setting keyCodes
						// to null is the only way to make a new overlayColor take effect.
						if (keyCodes == null) {
							keyCodes = new int[GameCanvas.width * GameCanvas.height];
							for (int i = 0; i < GameCanvas.width * GameCanvas.height; i++) {
								keyCodes[i] = overlayColor;
							}
						}

						// The last argument turns on alpha processing, so the 0x55 alpha in each
						// pixel dims the map instead of covering it.
						screen.drawRGB(keyCodes, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height,
								true);
					}
					if (fadeActive) {
						if (keyCodes == null) {
							keyCodes = new int[GameCanvas.width * GameCanvas.height];
							for (int i = 0; i < GameCanvas.width * GameCanvas.height; i++) {
								keyCodes[i] = 0x55000000;
							}
						}

						screen.drawRGB(keyCodes, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height,
								true);
						drawRain(screen);
					} else if (!canContinue && eventTable != null) {
						eventTable = null;
						keyCodes = null;
					}
					if (dialogOpen2) {
						paintDialog(screen);
						if (GameCanvas.isKeyPressed(16390)) {
							closeDialog();
						}
					}
					// Panels are drawn only when no dialog, menu, fade transition or event covers
					// them.
					if (!dialogOpen2 && !fromMainMenu && !dialogShown
							&& activeIndex < 0 && !Unit.eventRunning)
						drawPanels(screen);
					if (fromMainMenu) {

						paint(screen);
					} else {
						// The name box is as wide as the name in characters plus 6 px of padding.
						UiRenderer.drawTextBox(screen, "" + mapNames[currentLevel],
								5, 5, UiRenderer.charWidth * mapNames[currentLevel].length()
										+ 6, UiRenderer.charHeight + 6, 7);

					}

					if (dialogShown) {
						paintMenu(screen);
					}

					if (activeIndex >= 0)
						drawFadeTransition(screen);

					// A level index below columnCount loads that level, and -2 opens state 12.
					// Anything else advances through the mapData rows and returns to the title
					// after the last one.
					if (Background.exitTriggered) {
						fadeActive = false;
						Background.reset();
						if (Background.exitTarget >= 0
								&& Background.exitTarget < columnCount) {
							currentLevel = Background.exitTarget;
							changeState(5);
						} else if (Background.exitTarget == -2) {
							refreshSlotInfo();
							changeState(12);
						} else {
							if (cutsceneStep == mapData.length - 1) {
								changeState(4);
								break;
							} else {
								cutsceneStep++;
								startScreen(-1, screen);
							}

						}

					} else if (!fromMainMenu && !dialogShown && !Unit.eventRunning
							&& !fadeActive) {
						if (GameCanvas.isKeyPressed(16389))
							changeState(8);
						else if (GameCanvas.isKeyPressed(16390)) {

							changeState(23);
						} else if (GameCanvas.isKeyPressed(48)) {
							changeState(27);

						} else if (Unit.nearbyUnit != null
								&& (GameCanvas.isKeyPressed(32772) || Unit.nearbyUnit
										.isTouched(Unit.pointer))) {
							// Units of kind 79 fire their event instead of opening a dialog.
							switch (Unit.nearbyUnit.kind) {
							case 79:

								Unit.triggerEvent(Unit.nearbyUnit);
								break;

							default:
								Unit.player.faceTo(Unit.nearbyUnit);
								startDialog(Unit.nearbyUnit.getDialog());
								break;
							}

						}
					}
				} else {
					// scrolling text over a white background
					screen.setColor(0xFFFFFF);
					screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					// Holding key 32772 scrolls 5 px per frame instead of 2.
					if (GameCanvas.isKeyHeld(32772))
						scrollOffset -= 5;
					else
						scrollOffset -= 2;

					if (hintTexts.length * GameCanvas.font.getHeight() > GameCanvas.height) {
						// Lines are 25 px apart, and scrolling stops when the last line reaches
						// the bottom. For example, 12 lines on a 240 px screen stop at 240 - 300 =
						// -60. Text that fits stops at the vertical centre instead.
						if (scrollOffset < GameCanvas.height - hintTexts.length * 25) {
							scrollOffset = GameCanvas.height - hintTexts.length * 25;
						}
						// Leaving the text is possible only once scrolling has stopped at that
						// limit.
						if (scrollOffset == GameCanvas.height - hintTexts.length * 25
								&& ((GameCanvas.isKeyPressed(16389)) || GameCanvas.isKeyPressed(16388))) {
							inSaveList = false;
						}
					} else {
						if (scrollOffset < GameCanvas.centerY - hintTexts.length * 25) {
							scrollOffset = GameCanvas.centerY - hintTexts.length * 25;
						}
						if (scrollOffset == GameCanvas.centerY - hintTexts.length * 25
								&& ((GameCanvas.isKeyPressed(16389)) || GameCanvas.isKeyPressed(16388))) {
							inSaveList = false;
						}
					}

					if (backgroundImage != null)
						screen.drawImage(backgroundImage,
								GameCanvas.width / 2,
								backgroundImage.getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);
					screen.setColor(0x000000);
					if (hintTexts != null) {
						for (int i = 0; i < hintTexts.length; i++) {
							// Lines scrolled above the top or below the bottom are skipped.
							if (scrollOffset + (i * 25) > GameCanvas.height
									|| (scrollOffset + (i * 25)) < 0) {
								continue;
							}
							screen.drawString(hintTexts[i],
									GameCanvas.centerX, scrollOffset + (i * 25), 17);
						}
					}

				}

			}
			break;

		case 8:

			MainMenuScreen.paint(screen);
			break;
		case 9:
		case 10:
			UiRenderer.drawPanel(screen,
					0x6F4618, 0, 26, GameCanvas.width, GameCanvas.height
							- 52,
							4);

			UiRenderer.drawFrame(screen, 0, 0, GameCanvas.width, GameCanvas.height);

			screen.setColor(0x502105);
			if (currentState == 10) {
				screen.drawString("关于产品"
						, GameCanvas.centerX, 5, 0x11);
			}
			if (currentState == 9) {
				screen.drawString("游戏帮助", GameCanvas.centerX, 5, 0x11);
			}
			scrollList(fontMetrics);
			drawScreen(screen, (currentState == 9) ? 0 : 1, 0, 0,
					false);

			if ((GameCanvas.isKeyPressed(16389)) || (GameCanvas.isKeyPressed(32772))
					|| (GameCanvas.isKeyPressed(16390))) {
				// Returning to state 8 also restores menuMode 3.
				if (previousState == 8) {
					selectOption(previousState, 3);
					menuMode = 3;
				} else
					selectOption(previousState, currentState == 9 ? 3 : 4);

			}
			break;

		case 12:

			drawDialog(screen, attributeNames[21], attributeNames[25],
					attributeNames[26], true);
			if (GameCanvas.isKeyPressed(16390)) {
				changeState(4);
			} else if (GameCanvas.isKeyPressed(16389)) {
				debugMode = false;
				changeState(20);
			}

			break;
		case 13:

			drawDialog(screen, attributeNames[19], attributeNames[25],
					attributeNames[26], true);
			if (GameCanvas.isKeyPressed(16390)) {
				changeState(4);
			} else if (GameCanvas.isKeyPressed(16389)) {
				GameCanvas.running = false;
			}

			break;
		case 14:
			drawListPanel(screen);
			if (GameCanvas.isKeyPressed(16389)) {
				changeState(4);
			} else if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(32772))) {
				changeState(5);
			}
			break;
		case 15:
			drawDialog(screen, "", attributeNames[25],
					attributeNames[26], true);
			screen.setColor(0xFFFFFF);

			screen.drawString(attributeNames[30], GameCanvas.centerX, GameCanvas.height
					- UiRenderer.charHeight - 50, 17);
			screen.drawImage(iconImage, GameCanvas.centerX, 30,
					17);

			if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(32772))) {
				enabled = false;
				changeState(4);
			} else if ((GameCanvas.isKeyPressed(16389))) {
				enabled = true;

				changeState(4);
			}

			break;
		case 16:
			Background.inputEnabled = false;
			if (Unit.shopType == 3) {
				MainMenuScreen.specialShop.paint(screen);
				break;
			}
			if (bonusActive) {
				// The bonus shop always shows shop 1.
				Unit.shopType = Unit.shopId = 1;
				drawScreen(screen, 4, 0, 0, false);
			} else {
				drawScreen(screen, menuMode, 4, 5, false);

			}
			if (dialogShown)
				paintMenu(screen);
			else {
				switch (menuMode) {
				case 4:
					// exitRequested marks the confirm step: the first press opens it, the next one
					// buys.
					if (exitRequested) {
						if ((GameCanvas.isKeyPressed(32772)) || GameCanvas.isKeyPressed(16389)) {
							// The price killStreak may equal the money held. gameSpeed is the
							// quantity and goes back to 1 after a purchase or a cancel.
							if (killStreak > Unit.money)
								showMessage("银两不足!");

							else {
								exitRequested = !exitRequested;
								Unit.money -= killStreak;
								Unit.addItem(GameData.shopTable[Unit.shopId][scrollOffset2 + cursorIndex2],
										gameSpeed);
								gameSpeed = 1;
							}
						}
						if (GameCanvas.isKeyPressed(16390)) {
							exitRequested = !exitRequested;
							gameSpeed = 1;
						}
					} else {
						if ((GameCanvas.isKeyPressed(32772)) || GameCanvas.isKeyPressed(16389)) {
							exitRequested = !exitRequested;
						}
						if (GameCanvas.isKeyPressed(16390)) {
							if (bonusActive) {
								bonusActive = false;
								dialogType = 5;
								scrollOffset2 = 0;
								dialogShown = true;
								changeState(7);
							} else {
								Background.inputEnabled = true;
								scrollOffset2 = 0;
								cursorIndex2 = 0;
								changeState(7);
							}
						}
					}
					break;
				}
			}
			break;

		case 18:

			drawDialog(screen, attributeNames[22], attributeNames[25],
					attributeNames[26], true);

			if (GameCanvas.isKeyPressed(16389)) {
				Background.reset();
				changeState(4);

			} else if (GameCanvas.isKeyPressed(16390)) {
				if (needSave) {
					needSave = false;
					// Dropping the buffer makes the overlay be rebuilt with the current
					// overlayColor the next time it is drawn.
					keyCodes = null;
				}
				changeState(23);
				cursorIndex = 4;
			}

			break;
		case 19:

			drawDialog(screen, attributeNames[23], attributeNames[25],
					attributeNames[26], true);

			if (GameCanvas.isKeyPressed(16389)) {
				changeState(20);

			} else if (GameCanvas.isKeyPressed(16390)) {
				changeState(8);
				menuMode = 3;
				cursorIndex = 4;
			}

			break;
		case 20:
			paintSlots(screen);
			if (!GameCanvas.touchDisabled) {
				// A 30 x 20 px area in the bottom-right corner works as the back key.
				UiRenderer.setRect(UiRenderer.touchRect, GameCanvas.width - 40,
						GameCanvas.height - 20, GameCanvas.width - 10, GameCanvas.height);
				if (GameCanvas.isPointerIn(UiRenderer.touchRect)) {
					changeState(previousState);
					if (previousState == 23) {
						// Going back to state 23 puts the cursor on entry 0 after saving or entry
						// 1 after loading.
						cursorIndex = debugMode ? 0 : 1;
					} else {
						cursorIndex = 1;
					}
				}
			}
			if ((GameCanvas.isKeyPressed(16388)) || GameCanvas.isKeyPressed(16389)) {
				// With debugMode set this screen saves; otherwise it loads the selected slot.
				if (debugMode) {
					// A slot with a name is occupied, so saving asks for an overwrite in state 25
					// first.
					if (!(saveNames[saveCount].equals(""))) {
						currentState = 25;
					} else {
						// Order matters: prepareSave and savePersonState run before Unit.save, and
						// refreshSlotInfo runs afterwards so the list shows the new save.
						Unit.prepareSave(baxianImageNames[saveCount], 2);
						savePersonState(baxianImageNames[saveCount]);
						Unit.save(baxianImageNames[saveCount]);
						refreshSlotInfo();
					}
					if (active)
						saveChargeRecord();

				} else {
					// Person state is restored before Unit.load, and startScreen(-2) and
					// refreshNeeded follow.
					loadPersonState(screen, baxianImageNames[saveCount]);
					Unit.load(baxianImageNames[saveCount]);
					startScreen(-2, screen);
					Unit.refreshNeeded = true;
					inSubMenu = false;
					if (active)
						loadChargeRecord();
				}
			}
			if (actionPending) {
				actionPending = false;
				if (debugMode) {
					if (!(saveNames[saveCount].equals(""))
							&& !saveDescriptions[saveCount].equals("")) {
						currentState = 25;
					} else {
						Unit.prepareSave(baxianImageNames[saveCount], 2);
						savePersonState(baxianImageNames[saveCount]);
						Unit.save(baxianImageNames[saveCount]);
						refreshSlotInfo();
					}
					if (active)
						saveChargeRecord();

				} else {

					if (previousState != 23) {

					}
					loadPersonState(screen, baxianImageNames[saveCount]);
					Unit.load(baxianImageNames[saveCount]);
					startScreen(-2, screen);
					Unit.refreshNeeded = true;
					inSubMenu = false;
					if (active)
						loadChargeRecord();
				}

			}
			if (GameCanvas.isKeyPressed(16390)) {
				changeState(previousState);
				if (previousState == 23) {
					cursorIndex = debugMode ? 0 : 1;
				} else {
					cursorIndex = 1;
				}
			}

			break;
		case 22:
			screen.setColor(0xffffff);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			drawSkipButton("", screen, 1, 1);
			if (GameCanvas.isKeyHeld(32772))
				scrollOffset -= 5;
			else
				scrollOffset -= 2;

			// The bottom 40 px are kept for the skip button, so scrolling stops when the last line
			// is 40 px above the bottom.
			if (scrollOffset < GameCanvas.height - hintTexts.length * 25
					- 40) {
				scrollOffset = GameCanvas.height - hintTexts.length * 25
						- 40;

			}

			if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(16388))) {

				// hintTexts is cleared here, which is why the loop below checks it for null in
				// this same frame.
				hintTexts = null;
				backgroundImage = null;
				canContinue = true;
				// After startScreen(-3), the story progress flags go back to their starting
				// values.
				startScreen(-3, screen);
				chapter = 1;
				difficulty = 1;
				dialogOpen = false;
				Unit.storyMode = false;
				Unit.refreshNeeded = true;
				encounterMenu = false;
			}
			if (backgroundImage != null)
				screen.drawImage(backgroundImage,
						GameCanvas.width / 2,
						backgroundImage.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			screen.setColor(0x000000);
			if (hintTexts != null) {
				for (int i = 0; i < hintTexts.length; i++) {
					if (scrollOffset + (i * 25) > GameCanvas.height
							- 40
							|| (scrollOffset + (i * 25)) < 0) {
						continue;
					}
					screen.drawString(hintTexts[i], GameCanvas.centerX,
							scrollOffset + (i * 25), 17);
				}
			}
			break;
		
		case 23:
			if (!active) {
				cursorIndex = moveCursor(cursorIndex, 0, 5, 1);
			} else {
				cursorIndex = moveCursor(cursorIndex, 0, 6, 1);
			}

			drawScreen(screen, 3, 0, 0, false);

			// notice that saving is not allowed on this map
			if (active && confirmPending) {
				int top = 0;
				top = (GameCanvas.height - (UiRenderer.charHeight * 3 + 40)) >> 1;
				UiRenderer.drawPanel(screen,
						0x6F4618, 0, top, GameCanvas.width,
						UiRenderer.charHeight * 3 + 40,
						1);
				screen.setColor(0xFCFFB4);
				screen.drawString("对不起，当前地图不能保存", GameCanvas.centerX,
						top + 10, 17);
				screen.drawString("去商城购买即使存档", GameCanvas.centerX, top
						+ 20 + UiRenderer.charHeight, 17);
				screen.drawString("即可永久随时随地存档", GameCanvas.centerX, top + 30
						+ (UiRenderer.charHeight << 1), 17);

			}

			if ((GameCanvas.isKeyPressed(32772)) || (GameCanvas.isKeyPressed(16389))) {
				// While the notice shows, a confirm press only closes it.
				if (active && confirmPending) {
					confirmPending = false;
				} else {
					switch (cursorIndex) {
					case 0:
						// Saving is refused only when active is set, the map does not allow saving
						// and autoSave is off. The notice then stays until the next confirm press.
						if ((active
								&& !canSaveOnMap(currentLevel) && !autoSave)) {
							confirmPending = true;
						} else {
							debugMode = true;
							refreshSlotInfo();
							changeState(20);
						}
						break;
					case 1:
						debugMode = false;
						refreshSlotInfo();
						changeState(20);

						break;
					case 2:
						enabled = !enabled;
						if (!enabled)
							resetCursor();
						else if (fromMainMenu)
							sendInput(1, -1);
						else
							openMenu();

						break;
					case 3:

						changeState(9);
						break;
					case 4:
						changeState(18);

						break;
					case 5:
						changeState(29);
						break;

					}
				}

			}

			if (GameCanvas.isKeyPressed(16390)) {
				confirmPending = false;
				changeState(7);
			}
			// optionPending runs the chosen entry without a key press.
			if (optionPending) {
				optionPending = false;
				switch (cursorIndex) {
				case 0:
					debugMode = true;
					refreshSlotInfo();
					changeState(20);
					break;
				case 1:
					debugMode = false;
					refreshSlotInfo();
					changeState(20);

					break;
				case 2:
					enabled = !enabled;
					if (!enabled)
						resetCursor();
					else if (fromMainMenu)
						sendInput(1, -1);
					else
						openMenu();

					break;
				case 3:

					changeState(9);
					break;
				case 4:

					changeState(18);

					break;
				case 5:
					changeState(29);
					break;

				}
			}
			break;
		case 24:
			Unit.triggerEvent(Unit.nearbyUnit);
			changeState(7);
			break;
		case 25:

			GameCanvas.fillScreen(0);
			screen.setColor(0xFFFFFF);
			screen.drawString("是否覆盖存档?", GameCanvas.centerX
					, GameCanvas.centerY, 17);

			screen.drawString(attributeNames[18], 5, GameCanvas.height
					- GameCanvas.font.getHeight() - 3, 0);
			screen.drawString(attributeNames[17], GameCanvas.width - 5, GameCanvas.height
					- GameCanvas.font.getHeight() - 3, 24);

			if (!GameCanvas.touchDisabled) {
				UiRenderer.setRect(UiRenderer.touchRect, GameCanvas.width
						- (UiRenderer.charWidth << 1) - (UiRenderer.charWidth >> 1), GameCanvas.height
						- UiRenderer.charHeight, GameCanvas.width
						- (UiRenderer.charWidth << 1) - (UiRenderer.charWidth >> 1) + (UiRenderer.charWidth << 1),
						GameCanvas.height);
				if (GameCanvas.isPointerIn(UiRenderer.touchRect)) {
					// The overwrite prompt sets currentState directly and returns to the slot list
					// on touch, confirm or cancel.
					currentState = 20;
				}
			}
			if ((GameCanvas.isKeyPressed(16389)) || (GameCanvas.isKeyPressed(32772))) {
				// Same save order as in the slot list.
				Unit.prepareSave(baxianImageNames[saveCount], 2);
				savePersonState(baxianImageNames[saveCount]);
				Unit.save(baxianImageNames[saveCount]);
				refreshSlotInfo();

				currentState = 20;
			} else if (GameCanvas.isKeyPressed(16390)) {

				currentState = 20;
			}

			break;

		case 26:
			drawShopMain(screen);
			break;
		case 27:
			subScreen.paint(screen);
			break;
		case 28:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("是否恢复游戏？", GameCanvas.width >> 1, GameCanvas.height >> 1, 33);
			screen.drawString("是", 4, GameCanvas.height - 2, 36);
			screen.drawString("否",
					GameCanvas.width - 4, GameCanvas.height - 2, 40);
			if (GameCanvas.isKeyPressed(16389)) {
				// Resuming restores defaultState and hands returnState2 to sendInput.
				currentState = defaultState;
				sendInput(returnState2, -1);
			} else if (GameCanvas.isKeyPressed(16390)) {
				GameCanvas.running = false;
			}
			break;
		case 29:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("是否访问游戏频道", GameCanvas.width >> 1,
					(GameCanvas.height >> 1) - 10, 33);
			screen.drawString("并退出游戏？", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
			screen
					.drawString(attributeNames[25], 4,
							GameCanvas.height - 2, 36);
			screen
					.drawString(attributeNames[26],
							GameCanvas.width - 4, GameCanvas.height - 2, 40);
			if ((GameCanvas.isKeyPressed(16390))) {
				changeState(4);
			} else if ((GameCanvas.isKeyPressed(16389))) {
				// The game exits whether or not the platform request succeeds; a failure is only
				// printed.
				try {
					GameMidlet.instance
							.platformRequest("http://portal.example/channel");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				GameCanvas.running = false;
			}
			break;
		case 30:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("更多精彩游戏", GameCanvas.width >> 1,
					(GameCanvas.height >> 1) - 30, 17);
			screen.drawString("尽在游戏频道", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
			screen.drawString("wap.channel.example", GameCanvas.width >> 1, (GameCanvas.height >> 1)
					+ 30, 17);
			screen.setColor(0xffffff);
			screen.drawString(attributeNames[25], 3,
					GameCanvas.height - 1, 36);
			screen.drawString(attributeNames[26],
					GameCanvas.width - 3, GameCanvas.height - 1, 40);
			if (GameCanvas.isKeyPressed(16390)) {
				GameCanvas.running = false;
			} else if (GameCanvas.isKeyPressed(16389)) {

				try {
					GameMidlet.instance
							.platformRequest("http://portal.example/channel");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				GameCanvas.running = false;
			}
			break;
		}
		// inBattle is checked after the switch, so the resume prompt in state 28 replaces whatever
		// state this frame ended in and shows on the next frame.
		if (inBattle) {
			currentState = 28;
			inBattle = false;
		}
		return true;

	}

}
