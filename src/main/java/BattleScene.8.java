import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
   public static boolean active = false;
   public static boolean inBattle = false;
   public static final String[] baxianImageNames = new String[]{"baxian1", "baxian2", "baxian3"};
   static Image[] images;
   static Renderer loadingScreen;
   static SpriteFrame arrowButtons;
   static SpriteFrame enemy;
   static SpriteFrame classBadge0;
   static SpriteFrame classBadge1;
   static SpriteFrame classBadge2;
   static SpriteFrame background;
   static Group[] textRenderers;
   static boolean busy;
   static boolean dialogShown;
   static int coins;
   static boolean bonusActive = false;
   static int returnState;
   static int battleState;
   static int jumpHeight;
   static boolean hasEquipped;
   static int nextStage;
   static int menuMode;
   static int battleIndex;
   static int cursorIndex2;
   Unit dialog = null;
   static boolean hintFlagA = false;
   static boolean hintFlagB = false;
   static int stepSize = 1;
   static Unit currentEffect = null;
   static int battleEnded;
   static Unit focusActor;
   int arrowCount = 0;
   int[] layoutOffsets = new int[6];
   static int activeIndex = -1;

   public void paint(Graphics graphics) {
      // Key 35 abandons the session at once and skips the rest of this frame.
      if(GameCanvas.isKeyPressed(35)) {
         resetSession();
         return;
      }

      Object placeholder = null;
      // health bars and status icons of the enemy side
      for(int index = 0; index < Unit.units[1].length; index++) {
         Unit unit = Unit.units[1][index];
         if(unit != null) {
            graphics.setColor(0);
            int hp = unit.getStat(9);
            int maxHp = unit.getStat(10);
            int barX = unit.X - Background.offsetX - 10;
            int barY = unit.Y - Background.offsetY + 3;
            // Units at 0 hp get neither a bar nor status icons. Kind 3 loses only the bar.
            if(hp != 0) {
               if(unit.kind != 3) {
                  graphics.drawRect(barX, barY, 20, 4);
                  graphics.setColor(16711680);
                  // The fill sits one pixel inside the 20-pixel outline, so its width is hp * 19 /
                  // maxHp: 50 of 200 gives 4 pixels. Stat 10 must not be 0 while hp is non-zero,
                  // or the division throws.
                  graphics.fillRect(barX + 1, barY + 1, hp * 19 / maxHp, 3);
               }

               // A statusFrames entry of 0 means the status has no icon. Statuses 3, 4 and 13 use
               // the next frame once primaryStatus[2] is no longer positive.
               if(GameData.statusFrames[unit.primaryStatus[0]] != 0) {
                  if(unit.primaryStatus[0] != 3 && unit.primaryStatus[0] != 4 && unit.primaryStatus[0] != 13) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.primaryStatus[0]], barX, barY + 6, false);
                  } else if(unit.primaryStatus[2] > 0) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.primaryStatus[0]], barX, barY + 6, false);
                  } else {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.primaryStatus[0] + 1], barX, barY + 6, false);
                  }
               }

               if(GameData.statusFrames[unit.secondaryStatus[0]] != 0) {
                  if(unit.secondaryStatus[0] != 3 && unit.secondaryStatus[0] != 4) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.secondaryStatus[0]], barX + 12, barY + 6, false);
                  } else if(unit.primaryStatus[2] > 0) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.secondaryStatus[0]], barX + 12, barY + 6, false);
                  } else {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[unit.secondaryStatus[0] + 1], barX + 12, barY + 6, false);
                  }
               }
            }
         }
      }

      // battle turn state machine
      switch(battleState) {
         case 0:
            // A new actor is picked only while activeIndex is -1. A non-zero battleEnded after the
            // pick goes to the actor's turn. Otherwise acted is cleared on both sides and the pick
            // runs again on the next frame.
            if(activeIndex == -1) {
               currentEffect = selectNextUnit();
               if(battleEnded != 0) {
                  battleState = 1;
                  break;
               }

               int total = Unit.counts[0] + Unit.counts[1];
               for(int index = 0; index < total; index++) {
                  // This shows the result pages. jumpHeight counts frames, and a page advances
                  // after 50 frames or on key 32772. nextStage is the page step. Setting advance
                  // to false keeps the step, so the next page of the same step can show.
                  Unit.units[index < Unit.counts[0]?0:1][index < Unit.counts[0]?index:index - Unit.counts[0]].acted = 0;
               }
            }
            break;
         case 1:
            // The poison tick applies damage through stat 9. At 0 or below, the unit switches to
            // action 5 and damage is cleared. State 98 waits for the animation before the turn
            // goes on.
            if(currentEffect.poisoned) {
               currentEffect.setAction(4);
               currentEffect.labelTimer = 15;
               if(currentEffect.changeStat(9, currentEffect.damage) <= 0) {
                  currentEffect.damage = 0;
                  currentEffect.setAction(5);
               }

               battleState = 98;
               break;
            }

            // A stunned or confused actor loses the turn. A controllable one opens the command
            // menu; any other actor is handled by the AI in state 3.
            if(!currentEffect.stunned && !currentEffect.confused) {
               if(currentEffect.controllable) {
                  battleState = 2;
                  showReward(5, battleIndex, currentEffect.getStat(7));
                  break;
               }

               battleState = 3;
               break;
            }

            battleState = 100;
            break;
         case 2:
            if(!dialogShown) {
               // The menu choice is read only after the dialog closes. Choice 0 returns to actor
               // selection, and choice 6 is a plain attack aimed at side 1.
               switch(coins) {
                  case 0:
                     battleState = 0;
                     break;
                  case 6:
                     battleState = 4;
                     hasEquipped = true;
                     currentEffect.attackType = 1;
                     jumpHeight = 0;
                     nextStage = Unit.firstTargetIndex(1, false);
                     loadingScreen.start(25, 15);
                     break;
                  case 7:
                     menuMode = coins == 7?0:1;
                     showPrompt(17);
                     break;
                  case 8:
                     menuMode = coins == 7?0:1;
                     bonusActive = true;
                     showPrompt(16);
                     break;
                  case 9:
                     ItemGrid.initialized = true;
                     showPrompt(17);
                     menuMode = 2;
                     break;
                  case 10:
                     // Escape needs unit 0 of side 1 without status (0, 1), side 0 unlocked, and
                     // at least 50 currency. Otherwise a message shows and state 10 waits for it
                     // to close.
                     if(!Unit.get(1, 0).hasStatus(0, 1) && !Unit.isSideLocked(0) && hasCurrencyAtLeast(50)) {
                        jumpHeight = 0;
                        battleState = 9;
                        break;
                     }

                     showMessage("逃跑失败");
                     battleState = 10;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 3:
            hasEquipped = false;
            // Enemy AI casts only when not silenced, skill slot 38 is set, canCast holds and
            // attributes[34] can be paid; otherwise it falls through to the plain attack below.
            if(!currentEffect.silenced && currentEffect.attributes[38] > 0) {
               UiRenderer.log(new StringBuffer().append(" BattleActor.classid = ").append(currentEffect.classId).toString());
               UiRenderer.log(" Def.ACTORCLASS_ENEMY_HUAHESHANG = 33");
               if(currentEffect.canCast && hasCurrencyAtLeast(currentEffect.attributes[34])) {
                  // Classes 29, 30 and 31 pick slot 38 when the roll is at most 60 and slot 39
                  // otherwise. Class 33 uses the last digit: 0 to 2 gives slot 38, 3 to 5 gives
                  // slot 39, 6 to 9 gives slot 40. Other classes skip the roll.
                  if(currentEffect.classId == 29 || currentEffect.classId == 30 || currentEffect.classId == 31 || currentEffect.classId == 33) {
                     int roll = Unit.random(100);
                     if(currentEffect.classId == 33) {
                        if(roll % 10 < 3) {
                           jumpHeight = currentEffect.attributes[38];
                        } else if(roll % 10 < 6) {
                           jumpHeight = currentEffect.attributes[39];
                        } else {
                           jumpHeight = currentEffect.attributes[40];
                        }
                     } else if(roll <= 60) {
                        jumpHeight = currentEffect.attributes[38];
                     } else {
                        jumpHeight = currentEffect.attributes[39];
                     }
                  }

                  battleState = 11;
                  break;
               }
            }

            // The plain attack targets side 0 and stops 40 px left of the target. The player's
            // attack in state 4 stops 40 px to the right.
            currentEffect.target = Unit.firstTarget(0, false);
            currentEffect.attackType = 1;
            jumpHeight = 0;
            // The home position must be saved before moving, because states 5 and 8 walk back to
            // homeX and homeY.
            currentEffect.saveHome();
            currentEffect.moveTo(currentEffect.target.X - 40, currentEffect.target.Y, true);
            currentEffect.setAction(3);
            battleState = 5;
            break;
         case 4: {
            int direction = moveCursor(0, -2, 2, 3);
            arrowCount = 1;
            if(direction != 0) {
               nextStage = Unit.nextIndex(arrowCount, nextStage, direction, false);
            }

            // Keys 32772 and 16389 both confirm and 16390 cancels back to the menu. Cancel is
            // checked only when neither confirm key is down.
            if(!GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  battleState = 2;
                  showReward(5, battleIndex, currentEffect.getStat(7));
               }
               break;
            }

            Unit selected = Unit.units[1][nextStage];
            currentEffect.saveHome();
            currentEffect.moveTo(selected.X + 40, selected.Y, true);
            currentEffect.setAction(3);
            currentEffect.target = Unit.units[arrowCount][nextStage];
            battleState = 5;
            break;
         }
         case 5:
            drawItemLabels(graphics, currentEffect.target, currentEffect.target.labelTimer);
            drawItemLabels(graphics, currentEffect, currentEffect.labelTimer);
            if(currentEffect.arrived && currentEffect.isActionDone()) {
               currentEffect.moveTo(currentEffect.homeX, currentEffect.homeY, true);
               battleState = 100;
            }
            break;
         case 6:
            // Skill column 5 equal to 1 aims at side 1, otherwise at side 0. Column 4 equal to -2
            // hits the whole side, so there is no cursor. Column 15 equal to 14 limits the cursor
            // to fallen units. Column 13 equal to 0 casts in place (state 7); any other value
            // walks up first (state 8).
            arrowCount = GameData.skills[jumpHeight][5] == 1?1:0;
            hasEquipped = arrowCount != 0;
            if(GameData.skills[jumpHeight][4] != -2) {
               int direction = moveCursor(0, -2, 2, 3);
               if(direction != 0) {
                  if(GameData.skills[jumpHeight][15] == 14) {
                     nextStage = Unit.nextFallenIndex(arrowCount, nextStage, direction, false);
                  } else {
                     nextStage = Unit.nextIndex(arrowCount, nextStage, direction, false);
                  }
               }
            }

            if(GameCanvas.isKeyPressed(32772) || GameCanvas.isKeyPressed(16389)) {
               // The cost is skill column 6 plus twice attributes[0], taken from stat 13: 10 + 2 *
               // 3 takes 16. It is paid on confirm, before the action plays.
               currentEffect.changeStat(13, -(GameData.skills[jumpHeight][6] + currentEffect.attributes[0] * 2));
               if(GameData.skills[jumpHeight][13] == 0) {
                  currentEffect.setAction(9);
                  currentEffect.target = Unit.units[arrowCount][nextStage];
                  battleState = 7;
               } else {
                  Unit selected = Unit.units[1][nextStage];
                  currentEffect.saveHome();
                  currentEffect.moveTo(selected.X + 40, selected.Y, true);
                  currentEffect.setAction(8);
                  currentEffect.target = Unit.units[arrowCount][nextStage];
                  battleState = 8;
               }
            }

            if(GameCanvas.isKeyPressed(16390)) {
               jumpHeight = 0;
               cursorIndex2 = 0;
               battleState = 2;
               showReward(5, battleIndex, currentEffect.getStat(7));
            }
            break;
         case 7:
            if(GameData.skills[jumpHeight][4] == -2) {
               for(int index = 0; index < Unit.counts[arrowCount]; index++) {
                  Unit unit = Unit.units[arrowCount][index];
                  if(unit != null) {
                     drawItemLabels(graphics, unit, currentEffect.target.labelTimer);
                  }
               }
            } else {
               Unit unit = Unit.units[arrowCount][nextStage];
               if(unit != null) {
                  drawItemLabels(graphics, unit, unit.labelTimer);
               }
            }

            if(currentEffect.isActionDone()) {
               battleState = 100;
            }
            break;
         case 8:
            drawItemLabels(graphics, currentEffect, currentEffect.labelTimer);
            if(GameData.skills[jumpHeight][4] == -2) {
               for(int index = 0; index < Unit.counts[arrowCount]; index++) {
                  Unit unit = Unit.units[arrowCount][index];
                  if(unit.getStat(9) > 0) {
                     drawItemLabels(graphics, unit, unit.labelTimer);
                  }
               }
            } else {
               Unit unit = Unit.units[arrowCount][nextStage];
               drawItemLabels(graphics, unit, unit.labelTimer);
            }

            if(currentEffect.isActionDone()) {
               currentEffect.moveTo(currentEffect.homeX, currentEffect.homeY, true);
               battleState = 100;
            }
            break;
         case 9:
            Unit.shiftSide(0, 8, 0);
            // jumpHeight counts frames here: side 0 shifts for 16 frames, then the battle ends.
            if(++jumpHeight > 15) {
               Unit.endBattle(true);
            }
            break;
         case 10:
            if(!dialogShown) {
               battleState = 100;
            }
            break;
         case 11: {
            // The side choice is mirrored from state 6: column 5 equal to 1 aims this caster at
            // side 0 here, where it aims a player's skill at side 1.
            arrowCount = GameData.skills[jumpHeight][5] == 1?0:1;
            hasEquipped = GameData.skills[jumpHeight][5] != 1;
            if(GameData.skills[jumpHeight][4] == -2) {
            }

            if(GameData.skills[jumpHeight][13] == 0) {
               currentEffect.setAction(9);
               currentEffect.target = Unit.firstTarget(arrowCount, false);
               battleState = 7;
               break;
            }

            Unit selected = Unit.units[1][nextStage];
            currentEffect.saveHome();
            currentEffect.moveTo(selected.X + 40, selected.Y, true);
            currentEffect.setAction(8);
            currentEffect.target = Unit.units[arrowCount][nextStage];
            battleState = 8;
            break;
         }
         case 12: {
            hasEquipped = false;
            arrowCount = 0;
            // Items are rows of 14 entries in GameData.items, so item 3 reads entries 42 to 55.
            // Entry 8 equal to -2 means the whole side with no cursor. Entry 13 is the kind: 0 for
            // absolute amounts, 2 for an item that only works on fallen units.
            if(GameData.items[jumpHeight * 14 + 8] != -2) {
               int direction = moveCursor(0, -2, 2, 3);
               if(GameData.items[jumpHeight * 14 + 13] == 2) {
                  if(direction != 0) {
                     nextStage = Unit.nextFallenIndex(arrowCount, nextStage, direction, false);
                  }
               } else if(direction != 0) {
                  nextStage = Unit.nextIndex(arrowCount, nextStage, direction, false);
               }
            }

            if(!GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  ItemGrid.reset();
                  battleState = 2;
                  showReward(5, battleIndex, currentEffect.getStat(7));
               }
               break;
            }

            // A kind-2 item with nobody fallen returns to the menu before useItem, so nothing is
            // spent.
            if(GameData.items[jumpHeight * 14 + 13] == 2 && !Unit.hasFallen(0)) {
               ItemGrid.reset();
               battleState = 2;
               showReward(5, battleIndex, currentEffect.getStat(7));
               break;
            }

            ItemGrid.reset();
            Unit.useItem(jumpHeight, -1);
            currentEffect.setAction(1);
            battleState = 13;
            break;
         }
         case 13:
            // item values are absolute for kind 0, percentages of the maximum otherwise
            if(GameData.items[jumpHeight * 14 + 8] == -2) {
               for(int index = 0; index < Unit.counts[arrowCount]; index++) {
                  Unit unit = Unit.units[arrowCount][index];
                  if(unit.getStat(9) > 0) {
                     unit.labelTimer = 15;
                  }

                  if(GameData.items[jumpHeight * 14 + 13] == 0) {
                     unit.damage = GameData.items[jumpHeight * 14 + 0];
                     unit.manaDamage = GameData.items[jumpHeight * 14 + 1];
                  } else {
                     // Percent kinds scale by the maximum: entry 0 of 30 on a unit with maximum
                     // stat 10 of 200 gives 60; integer division rounds down.
                     unit.damage = GameData.items[jumpHeight * 14 + 0] * unit.getStat(10) / 100;
                     unit.manaDamage = GameData.items[jumpHeight * 14 + 1] * unit.getStat(14) / 100;
                  }

                  unit.changeStat(9, unit.damage);
                  unit.changeStat(13, unit.manaDamage);
               }
            } else {
               Unit unit = Unit.units[arrowCount][nextStage];
               if(GameData.items[jumpHeight * 14 + 13] == 2) {
                  unit.setAction(0);
                  unit.damage = GameData.items[jumpHeight * 14 + 0] * unit.getStat(10) / 100;
                  unit.manaDamage = GameData.items[jumpHeight * 14 + 1] * unit.getStat(14) / 100;
                  unit.changeStat(9, unit.damage);
                  unit.changeStat(13, unit.manaDamage);
               }

               if(unit != null && unit.getStat(9) > 0) {
                  unit.labelTimer = 15;
                  if(GameData.items[jumpHeight * 14 + 13] == 0) {
                     unit.damage = GameData.items[jumpHeight * 14 + 0];
                     unit.manaDamage = GameData.items[jumpHeight * 14 + 1];
                  } else {
                     unit.damage = GameData.items[jumpHeight * 14 + 0] * unit.getStat(10) / 100;
                     unit.manaDamage = GameData.items[jumpHeight * 14 + 1] * unit.getStat(14) / 100;
                  }

                  unit.changeStat(9, unit.damage);
                  unit.changeStat(13, unit.manaDamage);
               }
            }

            battleState = 14;
            break;
         case 14:
            drawItemLabels(graphics, currentEffect, currentEffect.labelTimer);
            if(GameData.items[jumpHeight * 14 + 8] == -2) {
               for(int index = 0; index < Unit.counts[arrowCount]; index++) {
                  Unit unit = Unit.units[arrowCount][index];
                  drawItemLabels(graphics, unit, unit.labelTimer);
               }
            } else {
               Unit unit = Unit.units[arrowCount][nextStage];
               drawItemLabels(graphics, unit, unit.labelTimer);
            }

            if(currentEffect.isActionDone()) {
               battleState = 100;
            }
            break;
         case 88: {
            // revive prompt
            int boxWidth = GameCanvas.width;
            int boxHeight = UiRenderer.fontHeight + 10;
            int buttonSize = UiRenderer.fontHeight + 6;
            UiRenderer.fillBox(graphics, 7292440, GameCanvas.width - boxWidth >> 1, GameCanvas.height - boxHeight >> 1, boxWidth, boxHeight, 1);
            graphics.setColor(16580532);
            graphics.drawString("立即发送短信复活？", GameCanvas.halfWidth, (GameCanvas.height - boxHeight >> 1) + 5, 17);
            UiRenderer.drawButton(graphics, "是", 10, GameCanvas.halfHeight + 30, buttonSize, buttonSize, 4);
            UiRenderer.drawButton(graphics, "否", GameCanvas.width - buttonSize - 11, GameCanvas.halfHeight + 30, buttonSize, buttonSize, 4);
            if(!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  Unit.endBattle(true);
                  Background.setState(-2);
                  currentEffect.endTurn();
                  clearUnitFlags();
               }
               break;
            }

            // Keys 16388 or 16389 accept: the party is revived and counters[69] grows by 10. Key
            // 16390 declines and ends the battle as a loss.
            Unit.revive();
            Unit.counters[69] += 10;
            battleState = 5;
            break;
         }
         case 98:
            drawItemLabels(graphics, currentEffect, currentEffect.labelTimer);
            if(currentEffect.arrived && currentEffect.isActionDone()) {
               currentEffect.damage = 0;
               if(currentEffect.getStat(9) <= 0) {
                  battleState = 101;
                  break;
               }

               // The routing matches state 1, but a stunned or confused actor goes to 101 and
               // never gets the revive prompt.
               if(!currentEffect.stunned && !currentEffect.confused) {
                  if(currentEffect.controllable) {
                     battleState = 2;
                     showReward(5, battleIndex, currentEffect.getStat(7));
                     break;
                  }

                  battleState = 3;
                  break;
               }

               battleState = 101;
            }
            break;
         case 99: {
            boolean advance = false;
            if(++jumpHeight > 50 || GameCanvas.isKeyPressed(32772)) {
               advance = true;
               hintFlagA = false;
               hintFlagB = false;
               jumpHeight = 0;
            }

            switch(nextStage) {
               case 0:
                  if(advance) {
                     // Walks side 0 forward from returnState. Only a larger index shows another
                     // page, so the walk stops once nextIndex wraps or stays put.
                     int next = Unit.nextIndex(0, returnState, 1, true);
                     if(next > returnState) {
                        returnState = next;
                        showResult(returnState, 0);
                        advance = false;
                        break;
                     }

                     if(Unit.resultFlags[1] > 0) {
                        showResult(returnState, 1);
                        break;
                     }

                     if(Unit.rewardCount > 0) {
                        returnState = 2;
                        showResult(returnState, 2);
                        break;
                     }

                     // Adding 2 here, plus the shared increment below, lands on step 3 and ends
                     // the battle, skipping the reward steps.
                     nextStage += 2;
                  }
                  break;
               case 1:
                  if(advance) {
                     if(Unit.rewardCount > 0) {
                        returnState = 2;
                        showResult(returnState, 2);
                        break;
                     }

                     nextStage++;
                  }
                  break;
               case 2:
                  if(advance) {
                     // Reward pages go up in steps of 2 from returnState 2. With rewardCount 3,
                     // pages 2, 4 and 6 are shown, and 8 lets the sequence move to step 3.
                     returnState += 2;
                     if(returnState <= Unit.rewardCount * 2) {
                        showResult(returnState, 2);
                        advance = false;
                     }
                  }
                  break;
               case 3:
                  resetFlags();
                  Unit.endBattle(true);
                  break;
               case 4:
                  if(advance) {
                     showResult(returnState, 3);
                     nextStage = 0;
                     advance = false;
                  }
                  break;
               default:
                  break;
            }

            if(advance) {
               nextStage++;
            }
            break;
         }
         case 100:
            // Enemy defeat is checked before party defeat, so if both sides are wiped out at once,
            // it counts as a win.
            if(Unit.isDefeated(1)) {
               resetSession();
               currentEffect.endTurn();
               clearUnitFlags();
               break;
            }

            if(Unit.isDefeated(0)) {
               if(Unit.eventBattle) {
                  nextStage = 0;
                  jumpHeight = 0;
                  returnState = 0;
                  Unit.setSideAction(0, 7);
                  Unit.restore();
                  resetFlags();
                  Unit.endBattle(true);
                  break;
               }

               // The revive prompt (state 88) is offered only while active is set. Otherwise the
               // battle ends with background state -2.
               if(active) {
                  battleState = 88;
                  break;
               }

               Unit.endBattle(true);
               Background.setState(-2);
               currentEffect.endTurn();
               clearUnitFlags();
               break;
            }

            currentEffect.endTurn();
            clearUnitFlags();
            battleState = 0;
            Unit.resetTurn(1);
            Unit.resetTurn(0);
            break;
         // This matches state 100 but never offers the revive prompt. Deaths from the poison tick
         // reach it.
         case 101:
            if(Unit.isDefeated(1)) {
               resetSession();
               currentEffect.endTurn();
               clearUnitFlags();
               break;
            }

            if(Unit.isDefeated(0)) {
               if(Unit.eventBattle) {
                  nextStage = 0;
                  jumpHeight = 0;
                  returnState = 0;
                  Unit.setSideAction(0, 7);
                  Unit.restore();
                  resetFlags();
                  Unit.endBattle(true);
                  break;
               }

               Unit.endBattle(true);
               Background.setState(-2);
               currentEffect.endTurn();
               clearUnitFlags();
               break;
            }

            currentEffect.endTurn();
            clearUnitFlags();
            battleState = 0;
            Unit.resetTurn(1);
            Unit.resetTurn(0);
            break;
         default:
            break;
      }

      // target cursors
      if(battleState == 4) {
         arrowCount = hasEquipped?1:0;
         Unit unit = Unit.units[arrowCount][nextStage];
         if(unit != null) {
            arrowButtons.drawFrameRef(graphics, 25, unit.X - Background.offsetX + 25, unit.Y - Background.offsetY - 20, false);
         }
      }

      if(battleState == 6) {
         if(GameData.skills[jumpHeight][4] == -1) {
            Unit unit = Unit.units[arrowCount][nextStage];
            if(unit != null) {
               // Own-side cursors sit 45 px left of the unit and are mirrored, while enemy cursors
               // sit 25 px right. Pointing at side 0 also moves focusActor, so the panel shows
               // that unit.
               arrowButtons.drawFrameRef(graphics, 25, arrowCount == 0?unit.X - Background.offsetX - 45:unit.X - Background.offsetX + 25, unit.Y - Background.offsetY - 20, arrowCount == 0);
               if(arrowCount == 0) {
                  focusActor = Unit.units[0][nextStage];
               }
            }
         } else {
            int count = Unit.counts[arrowCount];
            for(int index = 0; index < count; index++) {
               Unit unit = Unit.units[arrowCount][index];
               if(unit != null && unit.getStat(9) > 0) {
                  arrowButtons.drawFrameRef(graphics, 25, unit.X - Background.offsetX + 25, unit.Y - Background.offsetY - 20, false);
               }
            }
         }
      }

      if(battleState == 12) {
         if(GameData.items[jumpHeight * 14 + 8] != -2) {
            Unit unit = Unit.units[arrowCount][nextStage];
            if(unit != null) {
               arrowButtons.drawFrameRef(graphics, 25, arrowCount == 0?unit.X - Background.offsetX - 45:unit.X - Background.offsetX + 25, unit.Y - Background.offsetY - 20, arrowCount == 0);
               focusActor = Unit.units[0][nextStage];
            }
         } else {
            int count = Unit.counts[arrowCount];
            for(int index = 0; index < count; index++) {
               Unit unit = Unit.units[arrowCount][index];
               if(unit != null && unit.getStat(9) > 0) {
                  arrowButtons.drawFrameRef(graphics, 25, unit.X - Background.offsetX + 25, unit.Y - Background.offsetY - 20, false);
               }
            }
         }
      }

      paintQueue(graphics);
      // Outside target selection the panel follows the acting unit again, but only for classes 0
      // to 3.
      if(battleState != 12 && battleState != 6 && currentEffect != null && currentEffect != focusActor && currentEffect.classId >= 0 && currentEffect.classId < 4) {
         focusActor = currentEffect;
      }

      // status panel at the bottom of the screen
      drawFrame(graphics, 0, GameCanvas.height - 73, GameCanvas.width, 73, 16248771, 5);
      // The panel is 73 px tall along the bottom edge. The gauges start 30 px right of screen
      // centre.
      int panelX = GameCanvas.width / 4 - (layoutOffsets[2] >> 1);
      int panelY = GameCanvas.height - 65;
      int gaugeWidth = GameCanvas.halfWidth - 40;
      int gaugeHeight = 15;
      int partyCount = Unit.counts[0];
      // The panel shows focusActor whatever the loop member is. The loop member only supplies the
      // effect sprite and status icons.
      for(int index = 0; index < partyCount; index++) {
         dialog = Unit.units[0][index];
         if(dialog != null) {
            if(focusActor != null) {
               int hp = focusActor.getStat(9);
               int mana = focusActor.getStat(13);
               switch(focusActor.classId) {
                  case 0:
                     if(classBadge0 != null) {
                        classBadge0.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 1:
                     if(classBadge1 != null) {
                        classBadge1.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 2:
                     if(classBadge2 != null) {
                        classBadge2.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 3:
                     if(background != null) {
                        background.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  default:
                     break;
               }

               if(focusActor.classId >= 0 && focusActor.classId < 4) {
                  drawCharacterTab(graphics, focusActor.classId);
                  // Gauges take a percentage: 45 of 60 hp gives 75. Stats 10 and 14 must be
                  // non-zero.
                  UiRenderer.drawGauge(graphics, 16272135, GameCanvas.halfWidth + 30, GameCanvas.height - 45, gaugeWidth, gaugeHeight, hp * 100 / focusActor.getStat(10));
                  UiRenderer.drawGauge(graphics, 3932395, GameCanvas.halfWidth + 30, GameCanvas.height - 25, gaugeWidth, gaugeHeight, mana * 100 / focusActor.getStat(14));
                  textRenderers[3].drawText("体力", graphics, GameCanvas.halfWidth, GameCanvas.height - 45, 0);
                  textRenderers[3].drawText("真气", graphics, GameCanvas.halfWidth, GameCanvas.height - 25, 0);
                  textRenderers[4].drawText(new StringBuffer().append(hp).append("/").append(focusActor.getStat(10)).toString(), graphics, GameCanvas.halfWidth + 35, GameCanvas.height - 40, 0);
                  textRenderers[4].drawText(new StringBuffer().append(mana).append("/").append(focusActor.getStat(14)).toString(), graphics, GameCanvas.halfWidth + 35, GameCanvas.height - 20, 0);
               }
            }

            if(dialog.effect != null) {
               dialog.effect.setPosition(dialog.X - Background.offsetX, dialog.Y - Background.offsetY, false);
               dialog.effect.paint(graphics);
            }

            if(dialog.attributes[9] > 0) {
               if(GameData.statusFrames[dialog.primaryStatus[0]] != 0) {
                  if(dialog.primaryStatus[0] != 3 && dialog.primaryStatus[0] != 4) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.primaryStatus[0]], dialog.X - Background.offsetX - 12, dialog.Y - Background.offsetY + 6, false);
                  } else if(dialog.primaryStatus[2] > 0) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.primaryStatus[0]], dialog.X - Background.offsetX - 12, dialog.Y - Background.offsetY + 6, false);
                  } else {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.primaryStatus[0] + 1], dialog.X - Background.offsetX - 12, dialog.Y - Background.offsetY + 6, false);
                  }
               }

               if(GameData.statusFrames[dialog.secondaryStatus[0]] != 0) {
                  if(dialog.secondaryStatus[0] != 3 && dialog.secondaryStatus[0] != 4) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.secondaryStatus[0]], dialog.X - Background.offsetX, dialog.Y - Background.offsetY + 6, false);
                  } else if(dialog.primaryStatus[2] > 0) {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.secondaryStatus[0]], dialog.X - Background.offsetX, dialog.Y - Background.offsetY + 6, false);
                  } else {
                     enemy.drawFrameRef(graphics, GameData.statusFrames[dialog.secondaryStatus[0] + 1], dialog.X - Background.offsetX, dialog.Y - Background.offsetY + 6, false);
                  }
               }
            }
         }
      }
   }
}
