import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds the game's global state as static fields, so every instance of this screen shares one copy
 * of the state.
 * Screen controller whose behaviour is selected by the static currentState field; every state is
 * driven through handleStateEvent with an enter, update, draw or reset phase, and all fields are
 * shared statics that persist across states.
 */
public final class GameScreen extends GameCanvas {
    // Quarter-wave sine table: 0..90 degrees, fixed point with 16384 = 1.0
    private static int[] sineTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
            4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
            9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365,
            12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726,
            14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083,
            16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    public static int spriteVariant = 0;
    static final int[] palette;

    static {
        // Colours here are packed ARGB ints: -16777216 is opaque black (0xFF000000), -1 is opaque
        // white, and -65536 is opaque red (0xFFFF0000).
        int[] menuColors = {-11575599, -16777216, -1, -16777216, -7829368, -16777216, -16777216, -16777216, -16711936,
                -16777216, -65536, -16777216, -6241281, -16777216};
        int[] hudColors = {-11548207, -1, -16761439, -11548207, -7829368, -16777216, -65536, -16777216, -1, -16777216};
        playerControl = true;
        frameDelta = 0;
        specialUnlocked = false;
        bonusMode = false;
        textBlockSizes = new int[]{224, 30, 35, 14, 10, 7, 12};
        usedLayers = new int[]{0, 3, 4};
        // Unlike the menu colours, these are mostly plain RGB values with no alpha byte (255 is
        // 0x0000FF, 16777215 is 0xFFFFFF), mixed with -1 entries.
        palette = new int[]{255, -1, 16777215, -1, 0, -1, 65280, -1, 16711680, -1, 8355711, 0, 16711680, 16777215, 16777215,
                0, 15885601, -1, 16450126, 16162232, 2622973, 9733366, 15885601, 16777215};
    }

    /**
     * Only records the request: the switch to the new state happens later, once
     * dirty is seen, so calling this mid-frame never changes currentState directly.
     * A second call before that point overwrites pendingScreenState, and only the last requested
     * state is kept.
     */
    public static void setMode(int state) {
        // State 4 also clears the player class's only static flag, PlayerCharacter.showDebug, which
        // is read nowhere.
        // Player input is playerControl, turned on by setPlayerControl(true) in startGame/startScene.
        if (state == 4) {
            // Both branches set the same 300-tick transition timer, so the state value only
            // affects that flag here.
            GameCanvas.stateTimer = 300;
            PlayerCharacter.showDebug = false;
        } else {
            GameCanvas.stateTimer = 300;
        }
        // pendingScreenState is written before the flag is raised so that whoever sees
        // dirty finds the target state already in place.
        pendingScreenState = state;
        dirty = true;
    }

  private static int confirmLastOption = 1;
  private static boolean purchaseFailed = false;
  private static int categoryCursor = 0;
  private static int selectedCategory = -1;
  private static int confirmState = -1;
  private static int confirmCursor = 0;
  private static Panel shopPanel;
  public static boolean needsRedraw;
  private static Panel cursorPanel;
  public static int loadPhase;
  private static int loadingStyle;
  private static int nextMode;
  public static int loadStep;
  public static int loadingSteps;
  private static boolean awaitingLoad;
  public static boolean loadFinished;
  private static boolean extraOption = false;
  private static boolean pauseBlocked = false;
  private static boolean tutorialSeen;
  private static boolean drawWorld = true;
  static boolean actorsActive = false;
  private static Panel overlayPanel = null;
  private static int overlayX;
  private static int overlayY;
  private static boolean overlayVisible = false;
  private static boolean gameCleared = false;
  private static int volumeLevel = 8;
  private static boolean pauseHandled;
  public static boolean specialUnlocked;
  private static boolean bonusMode;

  /**
   * Runs one phase of the current screen state.
   * 
   * @param phase The screen operation to perform:
   *            <ul>
   *            <li>0 - enter the state
   *            <li>1 - update
   *            <li>2 - draw
   *            <li>3 - reset
   *            </ul>
   */
  private void handleStateEvent(int phase) {
    switch (currentState) {
      case 1:
        if (phase == 0) {
          initSettings();
          byte[] data;
          // A saved settings record is used only if it holds at least 2748 bytes and its first
          // byte is 6; anything else falls through to defaults, which are written straight back so
          // the next start finds a valid record.
          if ((data = GameCanvas.loadRecord("CST")) != null && data.length >= 2748 && data[0] == 6) {
            setBuffer(data, 0);
            // Reads start at offset 0, so this first read consumes the format byte checked above.
            // The reads that follow must stay in exactly this order and width to match the layout
            // saveSettings writes.
            readUnsignedByte();
            volumeLevel = readUnsignedByte();
            musicEnabled = readBoolean();
            // This byte is read and discarded so that the fields after it keep their positions in
            // the record.
            readByte();
            vibrationEnabled = readBoolean();
            flagZ = readBoolean();
            tutorialSeen = readBoolean();
            musicVolume = readUnsignedByte();
            gameCleared = readBoolean();
            specialUnlocked = readBoolean();
            bonusMode = readBoolean();
            extraOption = readBoolean();
            // Twelve ints fill layerFlags. The shop below treats layerFlags[8] as the spendable
            // balance and writes purchases into the other slots.
            readIntArray(layerFlags, 0, 12);
            restoreBuffer();
            volumeLevel = 8;
          } else {
            volumeLevel = 8;
            tutorialSeen = false;
            musicVolume = 0;
            specialUnlocked = false;
            bonusMode = false;
            gameCleared = false;
            extraOption = false;
            initSettings();
            saveSettings();
          }
          Input.reset();
          // This runs after either branch, so specialUnlocked is always true once startup
          // finishes, and it is persisted at once.
          specialUnlocked = true;
          saveSettings();
        }
        if (phase == 1) {
          // The update phase of the start state runs set-up and then hands over to the loading
          // state (3). nextMode 6 makes loading finish in state 6.
          GameCanvas.encoding = "UTF-8";
          spriteSet = new FloatText[38];
          musicEnabled = false;
          vibrationEnabled = false;
          flagZ = false;
          pauseHandled = false;
          Input.repeatDelay = 104;
          loadPhase = 0;
          loadingStyle = 0;
          nextMode = STATE_MENU;
          setMode(3);
        }
        if (phase == 2) {
          GameCanvas.graphics.setColor(-1);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 340);
        }
        break;
      case 3:
        if (phase == 0) {
          setSoftKeys(-1, -1, false);
          loadFinished = false;
          awaitingLoad = true;
          loadStep = 0;
          // loadingSteps sets the denominator for the progress image below, so every value set
          // here must be at least 2. Types not listed keep the previous value.
          switch (loadPhase) {
            case 0:
              loadingSteps = 4;
              break;
            case 3:
              loadingSteps = 4;
            case 1:
              loadingSteps = 17;
              break;
            case 2:
              loadingSteps = 4;
              break;
            case 4:
              loadingSteps = 11;
              break;
            default:
              break;
          }
          dataBuffer = null;
          dataPos = 0;
          savedBuffer = null;
          savedPos = 0;
        }
        if (phase == 3) {
          loadPhase = 5;
        }
        if (phase == 1) {
          ScriptRunner.runLoadStep();
          // The mode changes only once the loader reports completion. nextMode is then cleared to
          // -1 so a later completion flag cannot switch mode a second time.
          if (awaitingLoad && loadFinished) {
            setMode(nextMode);
            awaitingLoad = false;
            nextMode = -1;
          }
        }
        if (phase == 2) {
          GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 320);
          GameCanvas.graphics.setColor(0);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 320);
          // fall back to the dots when the needed image is not loaded yet
          if (spriteSet == null
              || loadingStyle == 1 && spriteSet[15] == null
              || loadingStyle == 2 && spriteSet[1] == null) {
            loadingStyle = 0;
          }
          if (loadingStyle == 1) {
            // The image index scales progress over 11 frames and is capped at 10. For example,
            // with 17 steps, progress 8 gives 8*11/16 = 5, and progress 16 gives 11, which is
            // clamped to 10.
            int frame = loadStep * 11 / (loadingSteps - 1);
            if (frame > 10) {
              frame = 10;
            }
            spriteSet[15].drawFrame(GameCanvas.graphics, frame, 180, 290, 0, 0, 0);
          } else if (loadingStyle == 0) {
            GameCanvas.graphics.setColor(0xffffff);
            String s = ".";
            // The dot count cycles with progress: 0 gives ".", 1 gives "..", 2 gives "...", and
            // then it repeats.
            if (loadStep % 3 == 1) {
              s = "..";
            } else if (loadStep % 3 == 2) {
              s = "...";
            }
            GameCanvas.graphics.drawString(s, 180, 290, 33);
          } else if (loadingStyle == 2) {
            spriteSet[1].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
          }
        }
        break;
      case 4:
        if (phase == 0) {
          setSoftKeys(-1, -1, false);
          loadPhase = 5;
          // Back in the game (resumed or started): the pause is over, and the next key 19 or
          // interruption pauses again.
          pauseHandled = false;
          GameCanvas.interrupted = false;
        }
        if (phase == 1) {
          checkCheatCodes();
          frameDelta = GameCanvas.frameTime;
          // The player keeps control while no event runs, or during an event when skipping is
          // allowed.
          actorsActive = !hasEvent() || isOverlayActive;
          if (!hasEvent() && !isCommandActive() && !activePlayer.isStunned() && !isWaiting() && !isBusy()) {
            pauseBlocked = false;
          } else {
            pauseBlocked = true;
          }
          boolean skipped;
          // A skip needs an active event, a pending skip request and key 18 in the same frame.
          if (hasEvent() && skippable && GameCanvas.isKeyPressed(18)) {
            if (hasEvent()) {
              batchActive = true;
              // The event is advanced synchronously until it can finish, with skipping set for the
              // whole loop. The loop ends only when canFinish returns true for the current event.
              while (!canFinish(currentEvent)) {
                updateEvent();
              }
              batchActive = false;
              // After a skip, queues, flag 6 and the camera target are reset and the camera offset
              // is zeroed. This returns the scene to normal play with the camera on the player.
              initQueues();
              counters[6] = 0;
              attachTarget(activePlayer);
              scrollStepX = 0;
              scrollStepY = 0;
              updateCamera();
            }
            skippable = false;
            // Keys are cleared so the skip key press is not read again by gameplay in the same or
            // the next frame.
            GameCanvas.clearKeys();
            skipped = true;
          } else {
            skipped = false;
          }
          if (!skipped) {
            if (!isWaiting()) {
              if (isCommandActive()) {
                updateCommands();
              } else {
                updateText();
                if (popupPanels != null) {
                  // There are ten popup slots. Each timer counts down by the frame time, and an
                  // expired slot is emptied and its x set to -1.
                  for (int i = 0; i < 10; i++) {
                    if (popupPanels[i] != null) {
                      updatePanel(popupPanels[i]);
                      popupTimers[i] -= frameDelta;
                      // Popups are anchored to a world x. Subtracting the camera position in
                      // pixels keeps them fixed in the world while the view scrolls.
                      popupPanels[i].setPosition(popupWorldX[i] - GameCanvas.fromFixed(camX), popupPanels[i].y);
                      if (popupTimers[i] <= 0) {
                        popupPanels[i] = null;
                        popupTimers[i] = 0;
                        popupWorldX[i] = -1;
                      }
                    }
                  }
                  // When every slot is empty, all three arrays are dropped. Any code that reads
                  // them must check popupPanels for null first.
                  boolean anyLeft = false;
                  for (int i = 0; i < 10; i++) {
                    if (popupPanels[i] != null) {
                      anyLeft = true;
                      break;
                    }
                  }
                  if (!anyLeft) {
                    popupPanels = null;
                    popupTimers = null;
                    popupWorldX = null;
                  }
                }
                updateQueue();
                if (!isBusy()) {
                  updateCommands();
                  Actor.updateAll();
                  if (activePlayer == null) {
                    resetScene();
                  } else if (overlayVisible) {
                    resetScene();
                  }
                  updateEvent();
                }
              }
            } else {
              updateEvent();
            }
            updateActiveRegion();
            updateCamera();
            notifyObjectEvent(3);
            if (hasFocusObject()) {
              // keep the camera inside the focused actor's bounds
              int left = GameCanvas.fromFixed(focusObject.posX);
              int top = GameCanvas.fromFixed(focusObject.posY);
              int right = left + focusObject.bounds[2];
              int bottom = top + focusObject.bounds[3];
              int camLeft = GameCanvas.fromFixed(camX);
              int camTop = GameCanvas.fromFixed(camY);
              int camRight = camLeft + 360;
              int camBottom = camTop + 320;
              if (camLeft < left) {
                camLeft = left;
              } else if (camRight > right) {
                camLeft -= camRight - right;
              }
              if (camTop < top) {
                camTop = top;
              } else if (camBottom > bottom) {
                camTop -= camBottom - bottom;
              }
              setScaledPosition(camLeft, camTop);
              scrollTileLayers();
            }
            // Pausing triggers on key 19 or on an interruption, but never while a menu, event or
            // dialog holds the screen. pauseHandled makes an interruption pause only once.
            if ((GameCanvas.getKey() == 19 || GameCanvas.interrupted && !pauseHandled)
                && !pauseBlocked) {
              pauseHandled = true;
              pausePlayer();
              openPauseMenu();
            }
          }
        }
        if (phase == 2) {
          int width = GameCanvas.screenWidth;
          // The clear area is 20 pixels taller than the screen and covers the full 360x340 canvas.
          int height = GameCanvas.screenHeight + 20;
          GameCanvas.setClip(GameCanvas.graphics, 0, 0, width, height);
          GameCanvas.graphics.setColor(0);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 340);
          drawGroundLayers();
          if (drawWorld) {
            Actor.collectVisible(0);
            if (outside) {
              Panel.drawLayer(GameCanvas.graphics, 0, 0, 3);
            }
            if (overlayVisible) {
              overlayPanel.setPosition(overlayX - GameCanvas.fromFixed(camX), overlayY - GameCanvas.fromFixed(camY));
              overlayPanel.draw();
            }
            Actor.drawAll();
            drawText();
            drawPanels();
            if (isCommandActive()) {
              int count = 0;
              for (int i = 0; i < 3; i++) {
                if (cmdArgs[i] != 0) {
                  count++;
                }
              }
              // The command row is centred on x 180 with 60 pixels between entries. For example,
              // three entries give x 120, 180 and 240.
              int x = 180 - (count - 1) * 60 / 2;
              int selectedX = x;
              if (cmdSprites != null) {
                for (int i = 0; i < 3; i++) {
                  if (cmdSprites[i] != null) {
                    cmdSprites[i].setPosition(x, 90);
                    cmdSprites[i].draw();
                    // selectedX keeps the position of the chosen command so the gauge is drawn
                    // over it. It stays at the first x if no panel matches.
                    if (i == cmdIndex) {
                      selectedX = x;
                    }
                    x += 60;
                  }
                }
              }
              if (cmdState == 1 || cmdState == 2) {
                // The gauge shrinks from 96 to 24 as the timer reaches the limit. For example, at
                // half time it is 96 - 36 = 60, drawn with radius 30. cmdLimit must be
                // nonzero.
                int size = 96 + -72 * cmdTimer / cmdLimit;
                // The colour is blended by the elapsed fraction, passed as a percentage from 0 to
                // 100.
                int color = blendColor(-1153948, 16711680, cmdTimer * 100 / cmdLimit);
                GameCanvas.drawCircle(GameCanvas.graphics, selectedX - 1, 89, size / 2, color);
              }
            }
            if (!hasEvent() && !isCommandActive()) {
              drawHud();
            }
            if (hasEvent()) {
              // scene transition bars
              GameCanvas.graphics.setColor(0);
              if (transitionState == 0) {
                switch (transitionKind) {
                  case 1: {
                    // Style 1 shrinks the top and bottom bars from transitionSize to 0 over
                    // the duration, and style 2 grows them back. transitionMax divides every
                    // style, so it must not be 0.
                    int bar = (transitionMax - transitionProgress) * transitionSize / transitionMax;
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 2: {
                    int bar = transitionProgress * transitionSize / transitionMax;
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 3: {
                    // Styles 3 and 4 cover up to 240 pixels from each edge but never leave less
                    // than transitionSize.
                    int bar = transitionProgress * 240 / transitionMax;
                    if (bar < transitionSize) {
                      bar = transitionSize;
                    }
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 4: {
                    int bar = (transitionMax - transitionProgress) * 240 / transitionMax;
                    if (bar < transitionSize) {
                      bar = transitionSize;
                    }
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 5: {
                    // Styles 5 and 6 close or open from the sides instead, each bar reaching up to
                    // 270 pixels.
                    int bar = transitionProgress * 270 / transitionMax;
                    GameCanvas.graphics.fillRect(0, 0, bar, 340);
                    GameCanvas.graphics.fillRect(360 - bar, 0, bar, 340);
                    break;
                  }
                  case 6: {
                    int bar = (transitionMax - transitionProgress) * 270 / transitionMax;
                    GameCanvas.graphics.fillRect(0, 0, bar, 340);
                    GameCanvas.graphics.fillRect(360 - bar, 0, bar, 340);
                    break;
                  }
                  default:
                    break;
                }
              } else if (transitionState == 1) {
                // Once the transition has finished (type 1), the bars are held at their final
                // size, or the whole screen stays black for styles 4 and 6.
                switch (transitionKind) {
                  case 1:
                  case 3:
                  case 5:
                    GameCanvas.graphics.fillRect(0, 0, 360, transitionSize);
                    GameCanvas.graphics.fillRect(0, 320 - transitionSize, 360, transitionSize);
                    break;
                  case 4:
                  case 6:
                    GameCanvas.graphics.fillRect(0, 0, 360, 340);
                    break;
                  default:
                    break;
                }
              }
            }
            drawQueued(false);
          } else {
            drawHud();
            drawText();
            drawPanels();
            drawQueued(false);
          }
        }
        break;
      case 5:
        if (phase == 0) {
          setSoftKeys(1, 2, false);
          categoryCursor = 0;
          selectedCategory = -1;
          (shopPanel = new Panel()).setSprite(spriteSet[14]);
          needsRedraw = true;
          pauseBlocked = true;
        } else if (phase == 1) {
          checkCheatCodes();
          updateQueue();
          if (!isBusy()) {
            if (selectedCategory == -1) {
              int key = GameCanvas.getKey();
              if (key == 19) {
                setMode(STATE_MENU);
                setSoftKeys(-1, -1, false);
              } else if (key == 18 || key == 11 || key == 5) {
                selectedCategory = categoryCursor;
                s_scrollOffset = 0;
                (cursorPanel = new Panel()).setSprite(spriteSet[2]);
                cursorPanel.setAnimation(14, -1);
                cursorPanel.setPosition(180, 130);
                updateItemDescription();
              } else if (key == 2 || key == 14) {
                // The category cursor wraps within 0..3, matching the four category labels drawn
                // below.
                categoryCursor = categoryCursor + 1 > 3 ? 0 : categoryCursor + 1;
                needsRedraw = true;
              } else if (key == 1 || key == 8) {
                categoryCursor = categoryCursor - 1 < 0 ? 3 : categoryCursor - 1;
                needsRedraw = true;
              }
            } else {
              if (shopPanel != null) {
                shopPanel.update(frameDelta);
              }
              int key = GameCanvas.getKey();
              if (confirmState == -1) {
                cursorPanel.update(frameDelta);
                if (key == 19) {
                  s_scrollOffset = 0;
                  selectedCategory = -1;
                  setSoftKeys(1, 2, false);
                  s_levelConstraint = null;
                  s_totalRows = 0;
                  s_resultText = null;
                  needsRedraw = true;
                } else if (key == 18 || key == 11 || key == 5) {
                  // A purchase can only be confirmed for an item that is neither locked nor owned.
                  // Other items just trigger a redraw.
                  if (!s_hasDifficulty && !s_hasValidConstraint) {
                    confirmState = 0;
                    confirmCursor = 0;
                    setSoftKeys(1, -1, false);
                    GameCanvas.clearKeys();
                  }
                  needsRedraw = true;
                } else if (key == 10 || key == 3) {
                  // The item index wraps at both ends of 0..s_totalRows-1.
                  s_scrollOffset = s_scrollOffset - 1 < 0 ? s_totalRows - 1 : s_scrollOffset - 1;
                  updateItemDescription();
                } else if (key == 12 || key == 4) {
                  s_scrollOffset = s_scrollOffset + 1 > s_totalRows - 1 ? 0 : s_scrollOffset + 1;
                  updateItemDescription();
                }
              } else if (key == 18 || key == 11 || key == 5) {
                // Confirm cursor 1 is the buy option; any other option cancels.
                if (confirmCursor == 1) {
                  boolean insufficient = false;
                  int price = s_levelConstraint[4];
                  int type = s_levelConstraint[0];
                  // In category 4, type 15 items skip the purchase entirely, with no charge and no
                  // message.
                  if (selectedCategory != 4 || type != 15) {
                    // The balance in layerFlags[8] is never allowed to go below zero. A price above
                    // the balance only marks the purchase as failed.
                    if (layerFlags[8] - price < 0) {
                      insufficient = true;
                    } else {
                      switch (selectedCategory) {
                        case 0:
                          layerFlags[8] -= price;
                          layerFlags[2] = type;
                          // A -1 in layerFlags[3] means none, shown as text 159. Buying a category 0
                          // item refreshes the slot only when it already holds a value.
                          if (layerFlags[3] != -1) {
                            layerFlags[3] = getRowCCell(type, 7);
                          }
                          break;
                        case 1:
                          layerFlags[8] -= price;
                          layerFlags[6] = s_levelConstraint[0];
                          break;
                        case 2:
                          layerFlags[8] -= price;
                          layerFlags[1] = s_levelConstraint[3];
                          break;
                        case 3:
                          if (type == 10) {
                            layerFlags[9] = s_levelConstraint[3];
                          } else if (type == 11) {
                            layerFlags[10] = s_levelConstraint[3];
                          } else if (type == 12) {
                            layerFlags[3] = s_levelConstraint[3];
                          } else if (type == 13) {
                            layerFlags[5] = s_levelConstraint[3];
                          } else if (type == 14) {
                            layerFlags[11] = s_levelConstraint[3];
                          }
                          layerFlags[8] -= price;
                          break;
                        case 4:
                          // Only type 16 items in category 4 are charged; they unlock the special
                          // option.
                          if (type == 16) {
                            specialUnlocked = true;
                            layerFlags[8] -= price;
                          }
                          break;
                        default:
                          break;
                      }
                    }
                    if (insufficient) {
                      purchaseFailed = true;
                      enqueueDialog(138, -1, -1, -1);
                      setSoftKeys(12, 2, false);
                    } else {
                      // Settings are saved right after a successful purchase so the spent balance
                      // and new item persist. The description is refreshed first to show the new
                      // owned state.
                      enqueueDialog(139, -1, -1, -1);
                      updateItemDescription();
                      saveSettings();
                    }
                  }
                } else {
                  setSoftKeys(12, 2, false);
                }
                confirmState = -1;
                confirmCursor = 0;
                needsRedraw = true;
              } else if (key == 8 || key == 1 || key == 14 || key == 2) {
                confirmCursor = confirmCursor == 0 ? 1 : 0;
                needsRedraw = true;
              }
            }
            updateText();
          }
        } else if (phase == 2) {
          // The background is repainted only when something changed or text or dialog is on
          // screen, so the static menu is not redrawn every frame.
          if (needsRedraw || isBusy() || hasText()) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 340);
            if (spriteSet[1] != null) {
              spriteSet[1].drawFrame(GameCanvas.graphics, 1, 60, 0, 0, 0, 0);
            }
          }
          if (needsRedraw && selectedCategory == -1) {
            spriteSet[5].setPalette(11);
            spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(66), 180, 20, 3, true);
            for (int i = 0; i < 4; i++) {
              spriteSet[5].setPalette(7);
              if (i == categoryCursor) {
                spriteSet[5].setPalette(6);
              }
              spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(i + 132), 180, 120 + i * 20, 3, true);
            }
          }
          if (!isBusy() && selectedCategory != -1) {
            if (confirmState == -1) {
              if (s_levelConstraint == null) {
                spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(27), 180, 160, 3, true);
              } else {
                GameCanvas.setClip(GameCanvas.graphics, 0, 100, 360, 60);
                GameCanvas.setFillColor(0xc0000000);
                GameCanvas.fillRect(GameCanvas.graphics, 0, 100, 360, 59);
                GameCanvas.graphics.setColor(-1);
                GameCanvas.drawRect(0, 100, 360, 0);
                GameCanvas.drawRect(0, 159, 360, 0);
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 340);
                if (shopPanel != null) {
                  shopPanel.draw();
                }
                if (!s_hasValidConstraint || !s_hasDifficulty) {
                  if (s_hasValidConstraint) {
                    spriteSet[14].drawFrame(GameCanvas.graphics, 43, 0, 180, 115, 0, 0, 0);
                  } else if (s_hasDifficulty) {
                    spriteSet[14].drawFrame(GameCanvas.graphics, 45, 0, 180, 115, 0, 0, 0);
                  } else {
                    spriteSet[14].drawFrame(GameCanvas.graphics, 44, 0, 180, 115, 0, 0, 0);
                  }
                }
                if (needsRedraw) {
                  spriteSet[5].setPalette(11);
                  spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(132 + selectedCategory), 180, 30, 33, true);
                  spriteSet[5].setPalette(7);
                  if (selectedCategory != 4) {
                    String s;
                    // The labelled block lets cases that build their own text leave early and skip
                    // the default line, which joins text 141 with a looked-up text id.
                    statText: {
                      if (layerFlags[0] == 0) {
                        s = wrapWithMarkers(GameCanvas.getText(152), 6, 7);
                      } else {
                        int textId = 0;
                        switch (selectedCategory) {
                          case 0:
                            textId = getRowCCell(layerFlags[2], 1);
                            break;
                          case 1:
                            textId = getRowDCell(layerFlags[6], 1);
                            break;
                          case 2:
                            s = new StringBuffer().append(GameCanvas.getText(141)).append(layerFlags[1]).toString();
                            break statText;
                          case 3: {
                            int type = s_levelConstraint[0];
                            if (type == 10) {
                              s = new StringBuffer().append(GameCanvas.getText(154)).append(layerFlags[9]).toString();
                              break statText;
                            }
                            if (type == 11) {
                              s = new StringBuffer().append(GameCanvas.getText(156)).append(layerFlags[10]).toString();
                              break statText;
                            }
                            if (type == 12) {
                              s = new StringBuffer().append(GameCanvas.getText(155))
                                  .append(layerFlags[3] == -1 ? GameCanvas.getText(159)
                                      : new StringBuffer().append("").append(layerFlags[3]).toString())
                                  .toString();
                              break statText;
                            }
                            if (type == 13) {
                              s = new StringBuffer().append(GameCanvas.getText(157))
                                  .append(layerFlags[5] == -1 ? GameCanvas.getText(159)
                                      : new StringBuffer().append("").append(layerFlags[5]).toString())
                                  .toString();
                              break statText;
                            }
                            if (type == 14) {
                              s = new StringBuffer().append(GameCanvas.getText(158)).append(layerFlags[11]).toString();
                              break statText;
                            }
                            break;
                          }
                          default:
                            break;
                        }
                        s = new StringBuffer().append(GameCanvas.getText(141)).append(GameCanvas.getText(textId)).toString();
                      }
                    }
                    spriteSet[5].drawString(GameCanvas.graphics, s, 20, 68, 36, true);
                  }
                  spriteSet[5].drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getText(142)).append(layerFlags[8]).toString(), 20, 72, 20, true);
                  short[] lines = spriteSet[5].wrapText(s_resultText.toString(), 340);
                  // The wrapped description is positioned so its text ends at y 240.
                  int textY = 240 - spriteSet[5].getTextHeight();
                  spriteSet[5].drawLines(GameCanvas.graphics, s_resultText.toString(), lines, 20, textY, 0, -1, 6, -1);
                }
                // The item counter is shown 1-based, for example "3/7".
                spriteSet[5].drawString(GameCanvas.graphics, new StringBuffer().append(s_scrollOffset + 1).append("/").append(s_totalRows).toString(), 180, 158, 33, true);
                cursorPanel.draw();
              }
            } else if (needsRedraw) {
              drawFrame(0, 80, 360, 160);
              GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 340);
              spriteSet[5].setPalette(7);
              spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(27), 180, 83, 17, true);
              // confirmLastOption + 1 options are drawn from the bottom up, 20 pixels apart. The
              // last option uses text 6 and the rest use text 7.
              for (int i = 0; i <= confirmLastOption; i++) {
                spriteSet[5].setPalette(7);
                int textId = i == confirmLastOption ? 6 : 7;
                if (i == confirmCursor) {
                  spriteSet[5].setPalette(6);
                }
                spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(textId), 180, 209 - i * 20, 33, true);
              }
            }
          }
          if (needsRedraw || isBusy() || hasText()) {
            drawText();
            drawQueued(false);
          }
        } else if (phase == 3) {
          categoryCursor = 0;
          selectedCategory = -1;
          rightLabelId = -1;
          leftLabelId = -1;
          shopPanel = null;
          cursorPanel = null;
          needsRedraw = true;
        }
        break;
      case 6:
        if (phase == 0) {
          loadPhase = 5;
          needsRedraw = true;
          pauseBlocked = true;
          spriteSet[5].setLineSpacing(80);
        }
        if (phase == 3) {
          needsRedraw = true;
        }
        if (phase == 1) {
          frameDelta = GameCanvas.frameTime;
          checkCheatCodes();
          updateEvent();
          updateText();
          updateQueue();
          if (!isBusy()) {
            Actor.clearFlags(1);
            Actor.updateLayer(1);
            if (!hasEvent()) {
              Input.updateMenu();
            }
          }
        }
        // The menu is redrawn only when needsRedraw is set, which entering and resetting this
        // state always do.
        if (phase == 2 && needsRedraw) {
          GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 380);
          GameCanvas.graphics.setColor(0);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 320);
          if (Input.menuVisible) {
            drawGroundLayers();
            GameCanvas.setFillColor(0x7f000000);
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 320);
          }
          Actor.renderOverlay();
          drawText();
          drawQueued(false);
        }
        break;
      default:
        new StringBuffer().append("State [").append(currentState).append("] is undefined.");
        break;
    }
  }

    private static int s_scrollOffset = 0;
    // Number of rows for the current result mode
    private static int s_totalRows;
    private static boolean s_hasValidConstraint = false;
    private static boolean s_hasDifficulty = false;
    private static int s_id[] = { 1, 2, 3, 4, 5 };
    // Row of six values describing the current entry
    private static int s_levelConstraint[];
    // Accumulated display text for the result screen
    private static StringBuffer s_resultText;

    // Byte buffer read and written by the readXxx()/writeXxx() helpers.
    private static byte dataBuffer[] = null;
    // Current position inside dataBuffer.
    private static int dataPos = 0;
    // Previous buffer and position, kept by setBuffer() for restoreBuffer().
    private static byte savedBuffer[] = null;
    private static int savedPos = 0;

    private static int stageStates[];

    public static int m_map = 0;
    public static int m_stageIndex = 0;
    public static int killReward = 0;
    public static int s_gameMode = 0;
    private static boolean m_requireRTC;

    /** 初始化结果面板显示内容 */
    private static void updateItemDescription() {
        s_resultText = new StringBuffer();
        s_hasValidConstraint = false;
        s_hasDifficulty = false;

        if (layerFlags[0] == 0) {
            s_hasValidConstraint = true;
            s_hasDifficulty = true;
        }

        switch (selectedCategory) {
            case 0:
                int rowId = s_id[s_scrollOffset];
                s_levelConstraint = new int[6];
                System.arraycopy(getRowC(rowId), 0, s_levelConstraint, 0, 6);
                s_totalRows = s_id.length;
                if (s_levelConstraint[0] <= layerFlags[2]) {
                    s_hasValidConstraint = true;
                } else if (s_levelConstraint[0] - 1 > layerFlags[2]) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getText(149));
                s_resultText.append(s_levelConstraint[3]);
                s_resultText.append("\n");
                break;
            case 1:
                s_levelConstraint = getRowD(s_scrollOffset);
                s_totalRows = 5;
                if (s_levelConstraint[0] <= layerFlags[6]) {
                    s_hasValidConstraint = true;
                } else if (s_levelConstraint[0] - 1 > layerFlags[6]) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getText(150));
                s_resultText.append(s_levelConstraint[3]);
                s_resultText.append("\n");
                break;
            case 2:
                s_levelConstraint = getRowD(s_scrollOffset + 5);
                s_totalRows = 5;
                // prev = threshold of the previous row (own threshold for the first row)
                int prev = s_levelConstraint[3];
                if (s_scrollOffset > 0) {
                    prev = getRowDCell(s_scrollOffset + 5 - 1, 3);
                }
                if (layerFlags[1] >= s_levelConstraint[3]) {
                    s_hasValidConstraint = true;
                } else if (layerFlags[1] < prev
                        && s_scrollOffset != 0) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getText(151));
                s_resultText.append(s_levelConstraint[3] - prev);
                s_resultText.append("\n");
                break;
            case 3:
                s_levelConstraint = getRowD(s_scrollOffset + 10);
                s_totalRows = 5;
                // id[0]: type; id[3]: threshold
                int type = s_levelConstraint[0];
                if (type == 10) {
                    if (layerFlags[9] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 11) {
                    if (layerFlags[10] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 12) {
                    if (layerFlags[3] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 13) {
                    if (layerFlags[5] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 14) {
                    if (layerFlags[11] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                }
                appendInfoLines();
                if (type == 10) {
                    s_resultText.append(GameCanvas.getText(154));
                } else if (type == 11) {
                    s_resultText.append(GameCanvas.getText(156));
                } else if (type == 12) {
                    s_resultText.append(GameCanvas.getText(155));
                } else if (type == 13) {
                    s_resultText.append(GameCanvas.getText(157));
                } else if (type == 14) {
                    s_resultText.append(GameCanvas.getText(158));
                }
                // -1: no value, show placeholder text
                if (s_levelConstraint[3] == -1) {
                    s_resultText.append(GameCanvas.getText(159));
                } else {
                    s_resultText.append(s_levelConstraint[3]);
                }
                s_resultText.append("\n");
                break;
            case 4:
                s_levelConstraint = getRowD(s_scrollOffset + 15);
                s_totalRows = 2;
                int type2 = s_levelConstraint[0];
                if (type2 == 16 && specialUnlocked) {
                    s_hasValidConstraint = true;
                } else if (type2 == 15
                        && s_levelConstraint[3] + layerFlags[8] > 2147483000) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                break;
        }

        if (shopPanel != null && s_levelConstraint != null) {
            shopPanel.setAnimation(s_levelConstraint[5], -1);
            shopPanel.setPosition(180, 130);
        }

        if (s_hasDifficulty || s_hasValidConstraint) {
            setSoftKeys(-1, 2, false);
        } else {
            setSoftKeys(12, 2, false);
        }

        needsRedraw = true;
    }

    private static void appendInfoLines() {
        s_resultText.append("\n");

        s_resultText.append(GameCanvas.getText(143));
        int nameTextId = s_levelConstraint[1];
        s_resultText.append(GameCanvas.getText(nameTextId));
        s_resultText.append("\n");
        s_resultText.append(GameCanvas.getText(145));
        int infoTextId = s_levelConstraint[2];
        s_resultText.append(GameCanvas.getText(infoTextId));
        s_resultText.append("\n");

        s_resultText.append(GameCanvas.getText(144));
        s_resultText.append(s_levelConstraint[4]);
        if (s_levelConstraint[0] == 15) {
            s_resultText.append("\u052a\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
        s_resultText.append("\n");
    }

    public static boolean canPlaceKey(int keyCode) {
        if (keyCode == 32) return m_map == 0;
        return keyCode != 12;
    }

    /** 判断按键是否为特殊功能键 */
    public static boolean isPowerKey(int keyCode) {
        return (keyCode >= 10 && keyCode <= 15) ||
        (keyCode == 2 || keyCode == 1) ||
        keyCode == 17 ||
        keyCode == 27 ||
        keyCode == 25 ||
        keyCode == 26 ||
        keyCode == 32;
    }

    public static boolean isDirectionKey(int keyCode) {
        boolean ret = (keyCode >= 10 && keyCode <= 15) ||
        (keyCode == 2 || keyCode == 1) ||
        keyCode == 17 ||
        keyCode == 27 ||
        keyCode == 25 ||
        keyCode == 26 ||
        keyCode == 32;
        if (keyCode == 1) {
            ret = false;
        }
        return ret;
    }

    public static String sceneArchiveName() {
        if (m_map == 0) {
            return "/F3.png";
        }
        if (m_map == 1) {
            return "/F4.png";
        }
        if (m_map == 2) {
            return "/F5.png";
        }
        if (m_map == 3) {
            return "/F6.png";
        }
        if (m_map == 4) {
            return "/F7.png";
        }
        if (m_map == 5) {
            return "/F8.png";
        }
        return null;
    }

    public static String stageArchiveName() {
        if (m_map == 0) {
            return "/F9.png";
        }
        if (m_map == 1) {
            return "/F10.png";
        }
        if (m_map == 2) {
            return "/F11.png";
        }
        if (m_map == 3) {
            return "/F12.png";
        }
        if (m_map == 4) {
            return "/F13.png";
        }
        if (m_map == 5) {
            return "/F14.png";
        }
        return null;
    }

    public static void loadStageSprites() {
        for (int layer = 0; layer < 5; layer++) {
            if (!containsLayer(layer)) {
                continue;
            }
            FloatText layerSprites = GameScreen.spriteSet[layer + SPRITE_OFFSET_TILE];
            // three resources per layer, fifteen per stage
            int resourceBase = (m_stageIndex * 3 * 5) + (layer * 3);
            Panel.loadLayer(layer, GameCanvas.readArchiveEntry(resourceBase + 0),
                GameCanvas.readArchiveEntry(resourceBase + 1), GameCanvas.readArchiveEntry(resourceBase + 2), layerSprites, (layer == 3) ? -1 : 0, 16, 0, 0);

        }

        int cols, rows, tile;
        rows = Panel.getLayerRows(0);
        cols = Panel.getLayerCols(0);
        collisionMap = null;
        collisionMap = new byte[cols][rows];
        // Translate the tiles of layer 4 into collision flags; the grid is [x][y], row runs over x
        for (int row = 0; row < collisionMap.length; row++) {
            for (int col = 0; col < collisionMap[row].length; col++) {
                tile = Panel.getTile(4, row, col) & 0xFF;
                collisionMap[row][col] =
                    (byte)(
                        (tile == 0x01) ? 0
                        : (tile == 0x02) ? 66
                        : (tile == 0x03) ? 0x20
                        : (tile == 0x04) ? 67
                        : (tile == 0x05) ? 0x51
                        : (tile == 0x06) ? 0x04
                        : (tile == 0xff) ? 1
                        : 0);
            }
        }

        Panel.releaseLayer(4);
        updateEntities();
    }

    static void advanceScene() {
        // Find Map next event index.
        int eventIndex = findEvent(Input.debriefCinematics);
        executeEvent(eventIndex);

        Input.eventHandled = true;
    }

    private static void openPauseMenu() {
        int eventIndex = findEvent(Input.igmEvent);
        executeEvent(eventIndex);
        Input.eventHandled = true;
    }

    private static void startGame(int map) {
        Input.reset();

        if (map == -1) {
            if (!specialUnlocked && musicVolume >= 2) {
                applyResultScore(101);
                return;
            }
            map = nextState(m_map);
            // no next map: back to the main menu
            if (map == -1) {
                applyResultScore(103);
                return;
            }
        }

        if (!Pointer.registered && map != 0) {
            Pointer.pendingCommand = "4";
            SplashScreen.show(JMIDlet.gameController, 0);
        }
        m_map = map;
        m_requireRTC = false;
        loadPhase = 1;
        loadingStyle = 1;
        nextMode = STATE_GAME;
        setMode(3);
    }

    public static void startStage(int stageIndex) {
        m_stageIndex = stageIndex;
        loadPhase = 3;
        loadingStyle = 0;
        nextMode = STATE_GAME;
        setMode(3);
    }

    private static void applyResultScore(int screenID) {
        // 102: stage cleared, add up the earnings
        if (screenID == 102) {
            stageResults[2] = stageResults[1] * gameConstants[1];
            stageResults[4] = stageResults[3] * killReward;
            stageResults[6] = stageResults[5] * activePlayer.maxSpeed;
            if (stageResults[1] != 0 || stageResults[3] != 0 || stageResults[5] != 0) {
                stageResults[0] = gameConstants[3];
            }
            stageResults[0] = stageResults[0] + stageResults[2] + stageResults[4] + stageResults[6];
            if (stageResults[0] < 0) {
                stageResults[0] = 0;
            }
            s_gameMode = activePlayer.maxSpeed;
            activePlayer.money = layerFlags[8];
            if (2147483000 >= activePlayer.money + stageResults[0]) {
                activePlayer.money += stageResults[0];
            }
            captureState();
            if (m_map >= musicVolume && musicVolume < 6) {
                musicVolume++;
            }
            if (!specialUnlocked && musicVolume >= 2) {
                musicVolume = 2;
                enqueueDialog(60, -1, -1, -1);
            }
            saveSettings();
        }

        Input.resultScreenId = screenID;
        loadPhase = 4;
        loadingStyle = 1;
        if (screenID == 103) {
            loadingStyle = 0;
        }
        nextMode = STATE_MENU;
        setMode(3);
    }

    /** 加载精灵 */
    public static FloatText loadSpriteSheet(int spriteID, int frameMask, boolean horizontalFlip, boolean verticalFlip, boolean is16BitSprite) {
        return createSprite(spriteID, frameMask, 0, 0, horizontalFlip, verticalFlip, is16BitSprite);
    }

    /** 加载精灵：包含水平翻转和垂直翻转选项 */
    public static FloatText loadSprite(int spriteID, int frameMask, boolean horizontalFlip, boolean verticalFlip) {
        return createSprite(spriteID, frameMask, 0, 0, horizontalFlip, verticalFlip, false);
    }

    /**
     * 加载精灵
     *
     * @param spriteID         sprite resource id
     * @param frameMask        part mask; (1 << i) selects part i
     * @param spriteOriginID   unused
     * @param inheritPart      unused
     * @param horizontalFlip   apply the flip to the selected parts
     * @param verticalFlip     together with horizontalFlip, flips the whole sprite
     * @param is16BitSprite    passed to setExtended() on the loaded sprite
     * @return the loaded FloatText instance, or null if the resource is too short
     */
    private static FloatText createSprite(int spriteID, int frameMask, int spriteOriginID, int inheritPart, boolean horizontalFlip, boolean verticalFlip, boolean is16BitSprite) {
        byte rawData[];
        if ((rawData = GameCanvas.readArchiveEntry(spriteID)).length <= 26) {
            return null;
        }
        FloatText sprite = new FloatText();
        sprite.load(rawData, 0);
        if (is16BitSprite) {
            sprite.setExtended(true);
        }
        int part = 0;
        while ((frameMask >> part) != 0 && part < sprite.partCount) {
            if ((((frameMask >> part) & 1)) != 0 && horizontalFlip) {
                sprite.setPart(part, 0, -1, -1);
            }
            part++;
        }
        if (horizontalFlip && verticalFlip) {
            sprite.applyFlip();
        }
        return sprite;
    }

    /** 设置读写缓冲区，并保存上一个缓冲区 */
    public static void setBuffer(byte rawData[], int start) {
        if (dataBuffer != null) {
            savedBuffer = dataBuffer;
            savedPos = dataPos;
        }
        dataBuffer = rawData;
        if (start < 0) {
            start = 0;
        }
        dataPos = start;
    }

    /** 恢复上一个缓冲区 */
    public static void restoreBuffer() {
        dataBuffer = savedBuffer;
        dataPos = savedPos;
    }

    /** 检查当前指针位置 */
    public static int getReadPos() {
        return dataPos;
    }

    /** 检查指针是否最后 */
    public static boolean hasMoreData() {
        return dataPos < dataBuffer.length;
    }

    /** 读取布尔值 */
    public static boolean readBoolean() {
        return (dataBuffer[dataPos++] & 0xFF) == 0x01;
    }

    /** 读取unsigned byte */
    public static int readUnsignedByte() {
        return dataBuffer[dataPos++] & 0xFF;
    }

    /** 读取unsigned short */
    public static int readUnsignedShort() {
        return (dataBuffer[dataPos++] & 0xFF) + ((dataBuffer[dataPos++] & 0xFF) << 8);
    }

    /** 读取byte */
    public static byte readByte() {
        return dataBuffer[dataPos++];
    }

    /** 读取short */
    public static short readShort() {
        return (short)((dataBuffer[dataPos++] & 0xFF) + ((dataBuffer[dataPos++] & 0xFF) << 8));
    }

    /** 读取int */
    public static int readInt() {
        return (dataBuffer[dataPos++] & 0xFF)
            | ((dataBuffer[dataPos++] & 0xFF) << 8)
            | ((dataBuffer[dataPos++] & 0xFF) << 16)
            | ((dataBuffer[dataPos++] & 0xFF) << 24);
    }

    private static void readIntArray(int buf[], int offset, int count) {
        for (int i = 0; i < count; i++) {
            buf[i] = readInt();
        }
    }

    /** 跳过指定数量的字节 */
    public static void skipBytes(int n) {
        dataPos += n;
    }

    /** 写入布尔值到传入的缓存中 */
    private static void writeBoolean(boolean val) {
        dataBuffer[dataPos++] = (byte)(val ? 1 : 0);
    }

    /** 写入有符号 byte 到传入的缓存中 */
    private static void writeByte(int val) {
        dataBuffer[dataPos++] = (byte)val;
    }

    /** 写入unsigned short到传入的缓存中 */
    private static void writeShort(int val) {
        dataBuffer[dataPos++] = (byte)val;
        dataBuffer[dataPos++] = (byte)(val >> 8);
    }

    /** 写入signed int到传入的缓存中 */
    private static void writeInt(int val) {
        dataBuffer[dataPos++] = (byte)val;
        dataBuffer[dataPos++] = (byte)(val >> 8);
        dataBuffer[dataPos++] = (byte)(val >> 16);
        dataBuffer[dataPos++] = (byte)(val >>> 24);
    }

    /** 写入int数组到传入的缓存中 */
    private static void writeIntArray(int buf[], int offset, int count) {
        for (int i = 0; i < count; i++) {
            writeInt(buf[i]);
        }
    }

    public static void startStage() {
        buttonImage = createButtonImage(128, 20, 12, 18, 10);
        stageResults = new int[7];
        int tier = 0;
        if (m_map > 5) {
            tier = 2;
        } else if (m_map > 3) {
            tier = 1;
        }
        killReward = gameConstants[tier + 4];
        s_gameMode = gameConstants[2];
        resetState();
        resetCommands();
        initQueues();
        clearText();
        clearPanels();
        setPlayerControl(true);

        if (layerFlags[10] == 0) {
            captureState();
            saveSettings();
        }

        restoreState();
        writeState(false, startEventIndex);

        executeEvent(startEventIndex);
    }

    public static void startScene() {
        if (buttonImage == null) {
            buttonImage = createButtonImage(128, 20, 12, 18, 10);
        }
        resetState();
        clearPanels();
        setPlayerControl(true);
        restoreState();
        if (stageStates != null) {
            // Restore the saved state of the stage's items
            for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.next) {
                if ((actor.type == 14) && (actor.params[18] > 0)
                    || (actor.type == 61) && (actor.params[6] == 0)) {
                    for (int slot = 0; slot < 8; slot++) {
                        if (actor.id
                            == stageStates[(m_stageIndex << 4) + slot * 2]) {
                            new StringBuffer().append("\ufffd\ufffd\u05b5 - s_stage:").append(m_stageIndex)
                                .append(" actor.m_actorID:")
                                .append(actor.id).append(" ");
                            actor.setFlag(stageStates[(m_stageIndex << 4) + slot * 2 + 1], true);
                            if (actor.isFrozen()
                                || actor.isInactive()) {
                                setTileFlags(actor, 1, 4,
                                    false);
                            }
                        }
                    }
                }
            }
            activePlayer.facingMask = stageStates[0x70];
            activePlayer.setPositionPixels(stageStates[0x71],
                stageStates[0x72]);
        }

        writeState(false, startEventIndex);

        executeEvent(startEventIndex);
    }

    public static void resetStage() {
        stageStates = new int[122];
    }

    public static void saveStageState( int returnX, int returnY) {
        int j = 0;
        if (stageStates == null) {
            stageStates = new int[122];
        }

        // 16 slots per stage: pairs of (actor id, state)
        Actor actor = Actor.layerHeads[0];
        while (actor != null) {
            if ((actor.type == 14) && (actor.params[18] > 0)
                || (actor.type == 61) && (actor.params[6] == 0)) {
                stageStates[(m_stageIndex << 4) + (j << 1)] =
                    actor.id;
                stageStates[(m_stageIndex << 4) + (j << 1) + 1] =
                    actor.flags;
                j++;
                new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd - s_stage:").append(m_stageIndex).append(" actor.m_actorID:")
                    .append(actor.id).append(" ");
            }
            actor = actor.next;
        }

        stageStates[0x70] = activePlayer.facingMask;
        stageStates[0x71] = returnX;
        stageStates[0x72] = returnY;
        stageStates[0x73 + m_stageIndex] = 1;

    }

    public static boolean hasStageState() {
        if (stageStates == null) {
            return false;
        }
        if (stageStates[0x73 + m_stageIndex] == 1) {
            return true;
        }
        return false;
    }

    /** 存储待处理的玩家移动 */
    private static void setSoftKeys( int leftLabel, int rightLabel, boolean hasAnimation) {
        leftLabelId = leftLabel;
        rightLabelId = rightLabel;
    }

    /** 在字符串前后加上控制标记 */
    public static final String wrapWithMarkers( String text, int leftCodeIndex, int rightCodeIndex) {
        if (leftCodeIndex < 0) {
            leftCodeIndex = 0xff;
        }
        if (rightCodeIndex < 0) {
            rightCodeIndex = 0xff;
        }
        return new StringBuffer().append("\u0001").append((char)leftCodeIndex)
               .append(text).append("\u0001")
               .append((char)rightCodeIndex).toString();
    }

    // Little-Endian 2-byte signed (short)
    private static short readShortAt( byte buffer[], int offset) {
        return (short)((buffer[offset++] & 0xFF) | ((buffer[offset] & 0xFF) << 8));
    }

    private static boolean isNonZeroAt( byte buffer[], int offset) {
        return (buffer[offset] != 0);
    }

    /** 判断两个矩形相交 */
    public static boolean rectsIntersect( int rectA[], Actor actorA, int rectB[], Actor actorB) {
        int rectALeft = rectA[0];
        int rectATop = rectA[1];

        if (actorA != null) {
            rectALeft += actorA.getPixelX();
            rectATop += actorA.getPixelY();
        }

        int rectARight = rectALeft + rectA[2];
        int rectABottom = rectATop + rectA[3];

        int rectBLeft = rectB[0];
        int rectBTop = rectB[1];

        if (actorB != null) {
            rectBLeft += actorB.getPixelX();
            rectBTop += actorB.getPixelY();
        }

        return GameCanvas.rectsOverlap(rectALeft, rectATop, rectARight, rectABottom, rectBLeft, rectBTop, rectBLeft + rectB[2],
            rectBTop + rectB[3]);
    }

    /** 判断矩形是否包含另一个矩形 */
    public static boolean rectContains( int rectA[], Actor actorA, int rectB[], Actor actorB) {
        int rectALeft = rectA[0];
        int rectATop = rectA[1];

        if (actorA != null) {
            rectALeft += actorA.getPixelX();
            rectATop += actorA.getPixelY();
        }

        int rectBLeft = rectB[0];
        int rectBTop = rectB[1];

        if (actorB != null) {
            rectBLeft += actorB.getPixelX();
            rectBTop += actorB.getPixelY();
        }

        int boxA[] = { rectALeft, rectATop, rectA[2], rectA[3] };
        int boxB[] = { rectBLeft, rectBTop, rectB[2], rectB[3] };

        return (boxA[0] > boxB[0])
        && ((boxA[0] + boxA[2]) < (boxB[0] + boxB[2]))
        && (boxA[1] > boxB[1])
        && ((boxA[1] + boxA[3]) < (boxB[1] + boxB[3]));
    }

    /** 判断点是否在矩形中 */
    public static boolean pointInRect( int posX, int posY, int rect[]) {
        return (posX >= rect[0])
        && (posX <= (rect[0] + rect[2]))
        && (posY >= rect[1])
        && (posY <= (rect[1] + rect[3]));
    }

    // Returns a code for the first side of the rectangle the point lies outside of, or -1 if inside
    public static int outcode( int px, int py, int rx, int ry, int rw, int rh) {
        if (px < rx) {
            return 4112;
        }
        if (py < ry) {
            return 1028;
        }
        if (px > rx + rw) {
            return 8256;
        }
        if (py > ry + rh) {
            return 2304;
        }
        return -1;
    }

    public static boolean pointInRectOf( int posX, int posY, int rect[], Actor actor) {
        if (actor != null) {
            return (posX >= (actor.getPixelX() + rect[0])) && (posX <= (actor.getPixelX() + rect[0] + rect[2]))
            && (posY >= (actor.getPixelY() + rect[1])) && (posY <= (actor.getPixelY() + rect[1] + rect[3]));
        } else {
            return (posX >= rect[0]) && (posX <= (rect[0] + rect[2]))
            && (posY >= rect[1]) && (posY <= (rect[1] + rect[3]));
        }
    }

    /*
     * Calculate the angle between two points
     */
    protected static final int computeAngle(final int ax,
                                            final int ay, final int bx, final int by) {
        int vAx = GameCanvas.fromFixed(ax);
        int vAy = GameCanvas.fromFixed(ay);
        int vBx = GameCanvas.fromFixed(bx);
        int vBy = GameCanvas.fromFixed(by);
        int angle = GameCanvas.atan2(
            (((vBx - vAx) << 8)), (-((vBy - vAy) << 8))); // -y => toward up
        angle = angle * 360;
        angle = angle >> 8;

        if (angle <= 90) {
            angle = 90 - angle;
        } else {
            angle = 360 + 90 - angle;
        }
        return angle;
    }

    static long squaredDistance(final int ax, final int ay, final int bx,
                                final int by) {
        long dx = ax - bx;
        long dy = ay - by;
        return ((dx * dx) + (dy * dy));
    }

    static long squaredDistanceBetween(final Actor lhs, final Actor rhs) {
        long distance = 0L;
        if (lhs != null && rhs != null) {
            distance = squaredDistance(lhs.getPixelX(), lhs.getPixelY(),
                rhs.getPixelX(), rhs.getPixelY());
        }
        return (distance);
    }

    /**
     * Approximated &radic;x^2+y^2
     */
    public static int approxHypot(final int x, final int y) {
        int a = (x < 0) ? -x : x;
        int b = (y < 0) ? -y : y;
        final int p;
        final int q;
        if (a < b) {
            p = a;
            q = b;
        } else {
            p = b;
            q = a;
        }
        return (246 * q + 102 * p) >> 8;
    }

	public static int scriptPass = 0;
	private static int tempEventCount = 0;
	private static int sceneEventCount = 0;
	private static byte[][] events = null;
	private static int[] queueTexts = null;
	private static int[] queueCallbacks = null;
	private static int[] queueSprites = null;
	private static int[] queueSpeakers = null;
	private static int queueBegin = 0;
	private static int queueEnd = 0;
	private static int queueStep = 0;
	private static int boxTargetHeight = 0;
	private static int boxTargetWidth = 0;
	private static int boxHeight = 0;
	private static int boxWidth = 0;
	private static Panel dialogBtns;
	private static Panel queuePanel;
	private static int[] choiceDialogs;
	private static int choiceMatch = -1;
	private static int choiceMatchEvent = -1;
	private static int choiceOtherEvent = -1;
	private static int choiceSlot = -1;
	private static int choiceSelected = 0;
	private static String outputText = null;
	private static int textTimer = 0;
	private static Panel outputPanel = null;
	private static Panel[] popupPanels;
	private static int[] popupTimers;
	private static int[] popupWorldX;
	private static boolean[] popupAtTop;
	private static boolean scriptMode;
	private static int[] textBlockSizes;

	public static void clearScene() {
		// temporary events are kept from slot 50 on
		for (int i = 50; i < 50 + tempEventCount; i++) {
			events[i] = null;
		}

		tempEventCount = 0;
		startEventIndex = -1;
	}

	public static void storeEvent(int eventDataLength) {
		if (scriptPass == 0) {
			if (tempEventCount + 50 >= 250) {
				return;
			}

			events[tempEventCount + 50] = new byte[eventDataLength + 1];

			// the copy starts one byte back so that it includes the event type byte
			System.arraycopy(dataBuffer, dataPos - 1, events[tempEventCount + 50], 0, eventDataLength + 1);
			tempEventCount++;
		} else {
			if (sceneEventCount >= 50) {
				return;
			}
			events[sceneEventCount] = new byte[eventDataLength + 1];
			System.arraycopy(dataBuffer, dataPos - 1, events[sceneEventCount], 0, eventDataLength + 1);
			sceneEventCount++;
		}

		skipBytes(eventDataLength);
	}

	private static void resetEvents() {
		events = null;
		tempEventCount = 0;
		sceneEventCount = 0;
		startEventIndex = -1;
	}

	public static int findEvent(int id) {
		if (id >= 1000) {
			if (sceneEventCount < 0) {
				return -1;
			}

			for (int i = 0; i < sceneEventCount; i++) {
				if (events[i] != null && readShortAt(events[i], 1) == id) {
					return i;
				}
			}
		} else {
			if (tempEventCount < 0) {
				return -1;
			}

			for (int i = 50; i < 50 + tempEventCount; i++) {
				if (events[i] != null && readShortAt(events[i], 1) == id) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void executeEvent(int index) {
		if (index < 0) {
			return;
		}

		int eventType = events[index][0] & 0xff;
		switch (eventType) {
			case 60: {
				short text = readShortAt(events[index], 3);
				short hook = readShortAt(events[index], 5);
				short sprite = readShortAt(events[index], 7);
				enqueueDialog(text, findEvent(readShortAt(events[index], 9)), sprite, hook);
				break;
			}

			case 61: {
				short text = readShortAt(events[index], 3);
				short timer = readShortAt(events[index], 5);
				showTextById(mapIndex(text), timer);
				break;
			}

			case 62:
				startEvent(findEntryIndex(readShortAt(events[index], 3)),
						readShortAt(events[index], 5),
						isNonZeroAt(events[index], 7),
						isNonZeroAt(events[index], 8));
				break;

			case 63:
				initCommands(readShortAt(events[index], 3),
						readShortAt(events[index], 5),
						readShortAt(events[index], 7),
						readShortAt(events[index], 9),
						readShortAt(events[index], 11),
						readShortAt(events[index], 13),
						0);
				break;

			case 64:
				break;

			// delete entry
			case 65: {
				int region = readShortAt(events[index], 3);

				if (activeRegion == region) {
					activeRegion = -1;
				}

				for (int i = region; i < regionCount - 1; i++) {
					regionIds[i] = regionIds[i + 1];
					regionBounds[i] = regionBounds[i + 1];
					regionTargets[i] = regionTargets[i + 1];
				}

				regionCount--;

				regionIds[regionCount] = 0;
				regionBounds[regionCount] = null;
				regionTargets[regionCount] = null;
				break;
			}

			case 66:
				executeEvent(findEvent(readShortAt(events[index], 3)));
				executeEvent(findEvent(readShortAt(events[index], 5)));
				executeEvent(findEvent(readShortAt(events[index], 7)));
				break;

			case 67: {
				Actor actor = Actor.findById0(readShortAt(events[index], 3));
				if (actor != null) {
					actor.activate();
				}
				break;
			}

			case 68:
				break;

			case 69:
				addPanel(readShortAt(events[index], 7) + 16,
						readShortAt(events[index], 9),
						readShortAt(events[index], 11),
						readShortAt(events[index], 3),
						isNonZeroAt(events[index], 13));
				break;

			case 70:
				break;

			// change mode
			case 80: {
				byte modeState = events[index][3];
				clearDialog();

				if (modeState == 1) {
					scriptMode = true;
					setMode(STATE_MENU);
				} else if (modeState == 0) {
					scriptMode = false;
					setMode(STATE_GAME);
					playTrack(1, 3, false);
				} else if (modeState == 2) {
					scriptMode = true;
					setMode(STATE_SHOP);
				}
				break;
			}

			// start level or award points
			case 81: {
				int action = events[index][3];
				if (action > 100) {
					runMenuAction(action);
				} else {
					runKeyAction(action);
				}
				break;
			}

			case 82:
				if (events[index][3] == 0) {
					// not enough in store: show the error dialog instead of transferring
					if (layerFlags[8] < -layerFlags[10]) {
						ErrorInfo.errorCode = "2";
						ErrorInfo.beenHereBefore = true;
						DialogScreen.setHaveChoice(JMIDlet.gameController, 1);
					} else {
						layerFlags[8] += layerFlags[10];
						saveSettings();
					}
					activePlayer.onDamaged();
				} else if (events[index][3] == 1) {
					setMode(STATE_GAME);
					restoreState();
					loadStage();
				}
				break;

			case 83:
				toggleSound(events[index][3], events[index][4]);
				break;

			case 112:
				moveCameraTo(readShortAt(events[index], 3),
						readShortAt(events[index], 5),
						readShortAt(events[index], 7));
				break;

			default:
				new StringBuffer().append("Wrong event type to exec: ").append(eventType);
				break;
		}
	}

	public static int mapIndex(int index) {
		if (index < textBlockSizes[0]) {
			return index;
		}

		if (textBlockSizes.length > 1) {
			int offset = index;
			for (int i = 1; i < textBlockSizes.length && (offset - textBlockSizes[i - 1] - 1 >= 0); i++) {
				offset -= textBlockSizes[i - 1] + 1;
			}

			return 224 + offset + 1;
		}
		return index;
	}

	private static void initQueues() {
		queueTexts = new int[10];

		for (int i = 0; i < queueTexts.length; i++) {
			queueTexts[i] = -1;
		}

		queueCallbacks = new int[10];
		queueSprites = new int[10];
		queueSpeakers = new int[10];

		queueBegin = 0;
		queueEnd = 0;
		queueStep = 0;
		choiceDialogs = null;
		boxTargetHeight = 0;
		boxTargetWidth = 0;
		boxHeight = 0;
		boxWidth = 0;

		if (spriteSet[2] != null) {
			dialogBtns = new Panel();
			dialogBtns.setSprite(spriteSet[2]);
			dialogBtns.setAnimation(13, -1);
		}

		if (spriteSet[10] != null) {
			queuePanel = new Panel();
			queuePanel.setSprite(spriteSet[10]);
		}
	}

	public static int enqueueDialog(int text, int callbackEvent, int sprite, int hook) {
		if ((queueEnd == queueBegin && isBusy()) || text < 0) {
			return -1;
		}

		int oldQueueEnd = queueEnd;

		queueTexts[queueEnd] = mapIndex(text);

		queueCallbacks[queueEnd] = callbackEvent;
		queueSprites[queueEnd] = sprite;
		queueSpeakers[queueEnd] = hook;

		setPlayerControl(false);
		queueEnd = (queueEnd + 1) % 10;
		if (!isBusy()) {
			queueDialogItem();
		}

		return oldQueueEnd;
	}

	private static void queueDialogItem() {
		if ((queueEnd == queueBegin && !isBusy()) || queueTexts == null || queueTexts[queueBegin] < 0) {
			return;
		}

		queueStep = 1;
		// measure the box before it starts to open
		drawQueued(true);
		boxHeight = 0;
		boxWidth = boxTargetWidth;
	}

	public static boolean isBusy() {
		return queueStep != 0 && queueTexts != null && queueTexts[queueBegin] >= 0;
	}

	private static int mapSoftKey(int i) {
		switch (i) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 3;
			case 5:
				return 5;
			default:
				return -1;
		}
	}

	private static void drawFrame(int x, int y, int w, int h) {
		GameCanvas.setClip(graphics, 0, y, w, h);
		GameCanvas.setFillColor(-0x40000000);
		GameCanvas.fillRect(graphics, 0, y, w, h - 1);
		graphics.setColor(-1);
		GameCanvas.drawRect(0, y, w, 0);
		GameCanvas.drawRect(0, y + h - 1, w, 0);
	}

	private static void drawQueued(boolean forceOpen) {
		if (!isBusy()) {
			return;
		}
		Actor actor;

		// the speaking actor stops and shows a "..." bubble while the box is up
		if (!forceOpen && (actor = Actor.findById0(queueSpeakers[queueBegin])) != null) {
			if (actor.hasTimedLabel()) {
				actor.clearTimedLabel();
			}

			if (actor.isOnScreen()) {
				actor.drawLabel("...", 0, 0);
			}
		}

		// box is still opening or closing: draw only its frame
		if (!forceOpen && (boxTargetWidth != boxWidth || boxTargetHeight != boxHeight)) {
			drawFrame(0, (hasChoice() ? 190 : 215) - boxHeight / 2,
					boxWidth, boxHeight);
			return;
		}

		// Choice box
		if (hasChoice()) {
			String text = getText(queueTexts[queueBegin]);
			short[] wrappedText = spriteSet[5].wrapText(text, 284);

			final short[] textLines = new short[wrappedText.length];
			System.arraycopy(wrappedText, 0, textLines, 0, wrappedText.length);

			final int textH = textLines[0] * (spriteSet[5].getLineHeight() + spriteSet[5].getLineSpacing())
					- spriteSet[5].getLineSpacing();
			int choiceH = 0;
			choiceH += textH + 10;

			// Choices
			String[] choiceTexts = new String[choiceDialogs.length];
			short[][] choiceLines = new short[choiceDialogs.length][];
			int[] choiceHeights = new int[choiceDialogs.length];

			for (int i = 0; i < choiceDialogs.length; ++i) {
				choiceTexts[i] = getText(choiceDialogs[i]);

				final short[] wrappedChoice = spriteSet[5].wrapText(choiceTexts[i], 274);
				choiceLines[i] = new short[wrappedChoice.length];
				System.arraycopy(wrappedChoice, 0, choiceLines[i], 0, wrappedChoice.length);

				choiceHeights[i] = choiceLines[i][0] * (spriteSet[5].getLineHeight()
						+ spriteSet[5].getLineSpacing())
						- spriteSet[5].getLineSpacing();

				choiceH += choiceHeights[i] + 5;
			}
			choiceH += 20;

			if (choiceH < 100) {
				choiceH = 100;
			}

			if (!forceOpen) {
				final int boxY = 190 - choiceH / 2;

				drawFrame(0, boxY, 360, choiceH);

				int y = boxY + 10;

				spriteSet[5].setPalette(1);
				spriteSet[5].drawLines(GameCanvas.graphics, text, textLines, 70, y, 0,
						-1, 20, -1);

				y += textH + 10;

				for (int i = 0; i < choiceDialogs.length; ++i) {
					int lineY = y + choiceHeights[i] / 2;

					if (i == choiceSelected) {
						GameCanvas.graphics.setColor(0xffff00);

						final int arrowLeft = 72;
						final int triangleRadius = 4;
						GameCanvas.graphics.fillTriangle(arrowLeft, lineY - triangleRadius / 2,
								arrowLeft, lineY + triangleRadius / 2,
								arrowLeft + triangleRadius, lineY);

						spriteSet[5].setPalette(1);
					} else {
						spriteSet[5].setPalette(0);
					}

					spriteSet[5].drawLines(GameCanvas.graphics, choiceTexts[i], choiceLines[i],
							80, lineY, 0, -1, 6, -1);

					y += choiceHeights[i] + 5;
				}

				if (dialogBtns != null) {
					dialogBtns.setPosition(353, boxY + choiceH - 5 + 4);
					dialogBtns.draw();
				}

				setClip(graphics, 0, 0, 360, 340);
				if (queuePanel != null) {
					queuePanel.setPosition(360, boxY);
					queuePanel.draw();
				}

			} else {
				boxTargetWidth = 360;
				boxTargetHeight = choiceH;
			}
		} else {	// Draw text box
			String text = getText(queueTexts[queueBegin]);
			spriteSet[5].setPalette(1);
			final short[] lines = spriteSet[5].wrapText(text, 330);

			final int textH = lines[0] * (spriteSet[5].getLineHeight() + spriteSet[5].getLineSpacing())
					- spriteSet[5].getLineSpacing();
			int h = textH + 20;

			final int minH = 86;
			if (h < minH) {
				h = minH;
			}

			if (!forceOpen) {
				int y = 215 - h / 2;

				GameCanvas.setFillColor(0x40000000);
				GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 320);

				drawFrame(0, y, 360, h);

				spriteSet[5].setPalette(1);
				spriteSet[5].drawLines(GameCanvas.graphics, text, lines, 180,
						215, 0, -1, 3, -1);

				if (dialogBtns != null) {
					dialogBtns.setPosition(353, y + h - 5 + 4);
					dialogBtns.draw();
				}

				setClip(graphics, 0, 0, 360, 340);

				int btnId = mapSoftKey(queueSprites[queueBegin]);

				if (btnId >= 0 && queuePanel != null) {
					queuePanel.setAnimation(btnId, -1);
					queuePanel.setPosition(180, y);
					queuePanel.draw();
				}

			} else {
				boxTargetWidth = 360;
				boxTargetHeight = h;
			}
		}
	}

	private static void updateQueue() {
		if (!isBusy()) {
			queueDialogItem();
			return;
		}

		// opening
		if (queueStep == 1) {
			if (boxHeight < boxTargetHeight) {
				boxHeight += boxTargetHeight / 3;
				boxHeight = Math.min(boxTargetHeight, boxHeight);
			}
			if (boxHeight < boxTargetHeight) {
				return;
			}

			queueStep = 2;
		} else
			// closing
			if (queueStep == 3) {
				if (boxHeight > 0) {
					boxHeight = Math.max(0, boxHeight - boxTargetHeight / 3);
				}
				if (boxHeight > 0) {
					return;
				}

				if (hasChoice()) {
					int selected = choiceSelected;

					choiceDialogs = null;
					choiceSelected = -1;

					if (selected == choiceMatch) {
						if (choiceMatchEvent > 0) {
							if (hasEvent()) {
								stopEvent(currentEvent);
							}

							executeEvent(findEvent(choiceMatchEvent));
						}
					} else if (choiceOtherEvent > 0) {
						if (hasEvent()) {
							stopEvent(currentEvent);
						}

						executeEvent(findEvent(choiceOtherEvent));
					}
				}

				setPlayerControl(true);

				queueStep = 0;
				queueTexts[queueBegin] = -1;

				// event to run once the box has closed
				if (queueCallbacks[queueBegin] >= 0) {
					executeEvent(queueCallbacks[queueBegin]);
				}

				queueCallbacks[queueBegin] = -1;
				queueSprites[queueBegin] = -1;
				queueSpeakers[queueBegin] = -1;
				boxTargetHeight = 0;
				boxTargetWidth = 0;
				boxHeight = 0;
				boxWidth = 0;

				queueBegin = (queueBegin + 1) % 10;
				queueDialogItem();

				needsRedraw = true;
				if (purchaseFailed) {
					purchaseFailed = false;

					ErrorInfo.errorCode = "2";
					DialogScreen.setHaveChoice(JMIDlet.gameController, 1);
				}
				return;
			} else if (queueStep == 2) {
			if (dialogBtns != null) {
				dialogBtns.update(frameTime);
			}
			if (queuePanel != null) {
				queuePanel.update(frameTime);
			}
			if (hasChoice()) {
				final int count = choiceDialogs.length;

				if (isKeyDown(8) || isKeyDown(1)) {
					choiceSelected = (choiceSelected - 1 + count) % count;
				} else if (isKeyDown(14) || isKeyDown(2)) {
					choiceSelected = (choiceSelected + 1) % count;
				}
				if (isKeyDown(5) || isKeyDown(11)) {
					clearKeys();
					queueStep = 3;
				}
			} else
				if (isKeyDown(5) || isKeyDown(11)) {
					queueStep = 3;
					clearKeys();
				}
		} else {
			System.out.println(queueStep + "");
		}
	}

	private static boolean hasChoice() {
		if (choiceDialogs != null && choiceSlot == queueBegin) {
			return true;
		}
		return false;
	}

	public static int enqueueChoice(int text, int sprite, int hook, int[] choiceTexts, int choiceCount, int matchChoice, int matchEvent, int otherEvent) {
		int cur = enqueueDialog(text, -1, sprite, hook);
		if (cur < 0) {
			return -1;
		}

		if (choiceDialogs == null) {
			choiceDialogs = new int[choiceCount];
		}

		for (int i = 0; i < choiceCount; ++i) {
			choiceDialogs[i] = mapIndex(choiceTexts[i]);
		}

		choiceMatch = matchChoice;
		choiceMatchEvent = matchEvent;
		choiceOtherEvent = otherEvent;
		choiceSlot = cur;
		choiceSelected = 0;

		return cur;
	}

	private static void clearText() {
		outputText = null;
		textTimer = -1;
		outputPanel = null;
	}

	public static void showTextById(int txtId, int timer) {
		if (txtId >= 0) {
			// mapIndex has already made the id absolute
			showText(getText(txtId), timer, null, -1);
		}
	}

	public static void showText(String text, int timer, FloatText textGroup, int textId) {
		if (text == null) {
			return;
		}

		outputText = text;
		textTimer = timer;

		if (textGroup == null || textId < 0) {
			outputPanel = null;
			return;
		}

		outputPanel = new Panel();
		outputPanel.setSprite(textGroup);
		outputPanel.setAnimation(textId, -1);
	}

	public static void clearDialog() {
		outputText = null;
		textTimer = 0;
		outputPanel = null;
		needsRedraw = true;
	}

	private static boolean hasText() {
		if (outputText != null) {
			return true;
		}
		return false;
	}

	private static void drawText() {
		if (!hasText()) {
			return;
		}

		int offset = 0;
		int centerX = 180;
		int rightLim = 310;
		int align = 3;

		// leave room for the portrait on the left
		if (outputPanel != null) {
			offset = 38;
			centerX = 68;
			rightLim = 267;
			align = 6;
		}

		spriteSet[5].setPalette(1);
		final short[] lines = spriteSet[5].wrapText(outputText, rightLim);

		final int yTxtStart = 77;
		final int txtPadding = 10;
		final int h = (spriteSet[5].getLineSpacing() + spriteSet[5].getLineHeight()) * lines[0];
		final int boxH = Math.max(h, offset) + txtPadding;

		setClip(graphics, 20, yTxtStart, 320, boxH);

		setFillColor(0x7f000000);
		fillRect(graphics, 20, yTxtStart, 319, boxH - 1);

		graphics.setColor(-1);
		drawRect(20, yTxtStart, 319, boxH - 1);

		spriteSet[5].drawLines(graphics, outputText, lines, centerX, yTxtStart + boxH / 2, 0,
				-1, align, -1);

		if (outputPanel != null) {
			int frame = outputPanel.getSprite().frameOf(outputPanel.getAnimation(), 0);
			int[] bounds = new int[4];
			outputPanel.getSprite().computeBounds(bounds, frame, 0, 0, 0);

			outputPanel.getSprite().drawFrame(graphics, frame, 44 - (bounds[2] + bounds[0]) / 2, 101 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
		}
		setClip(graphics, 0, 0, 360, 340);
	}

	private static void updateText() {
		if (!hasText()) {
			return;
		}

		textTimer -= frameDelta;
		if (textTimer <= 0) {
			clearDialog();
		}
	}

	private static void clearPanels() {
		popupPanels = null;
		popupTimers = null;
		popupWorldX = null;
		popupAtTop = null;
	}

	static void addPanel(int spriteIndex, int animation, int duration, int worldX, boolean atTop) {
		if (spriteIndex < 0 || animation < 0) return;

		// create empty array
		if (popupPanels == null) {
			popupPanels = new Panel[10];
			popupTimers = new int[10];
			popupWorldX = new int[10];
			popupAtTop = new boolean[10];
		}

		int slot = -1;

		// first empty slot
		for (int i = 0; i < 10; i++) {
			if (popupPanels[i] == null) {
				slot = i;
				break;
			}
		}

		if (slot < 0) {
			return;
		}

		popupPanels[slot] = new Panel();
		popupPanels[slot].setSprite(spriteSet[spriteIndex]);
		popupPanels[slot].setAnimation(animation, -1);

		popupTimers[slot] = duration;
		popupWorldX[slot] = worldX;
		popupAtTop[slot] = atTop;

		final int y = popupAtTop[slot] ? 82 : 290;

		popupPanels[slot].setPosition(popupWorldX[slot] - GameCanvas.fromFixed(camX), y);
	}

	private static void drawPanels() {
		if (popupPanels == null) {
			return;
		}

		for (int i = 0; i < 10; i++) {
			if (popupPanels[i] != null) {
				popupPanels[i].draw();
			}
		}
	}

	static byte[] bytecode;
    private static int entryCount = 0;
    private static short[] entryIds;
    private static byte[] entryLengths;
    private static int activeCount = 0;
    private static FloatText[] actors = new FloatText[38];
    private static int layerCount = 0;
    static Actor[] layers = new Actor[600];
    static int opCount = 0;
    static short[] opStart;
    private static boolean[] opDone;
    static short[] opLength;
    static int[] opElapsed;
    static byte[] opType;
    static int[] opFlags;
    static int[] opLayer;
    static int[] opReadPos;
    static int[] opStepX;
    static int[] opStepY;
    private static int currentEvent = -1;
    static boolean isOverlayActive = false;
    private static boolean resumeFlag = false;
    static boolean skippable = false;
    static Actor focusLayer = null;
    static boolean batchActive = false;
    private static int transitionState = -1;
    private static int transitionProgress = 0;
    private static int transitionKind = 0;
    private static int transitionSize = 0;
    private static int transitionMax = 1;
	private static int[] cmdArgs;
	private static int cmdTimer = 0;
	private static int cmdLimit;
	private static int retryCmd = -1;
	private static int fallbackCmd = -1;
	private static int cmdState = 0;
	private static Panel[] cmdSprites = null;
	private static int cmdIndex = -1;
	private static int cmdPhase = -1;
	private static boolean cmdIdle = false;
    public static int[] gameConstants;

	static void beginWait(int kind, int size, int duration) {
        transitionState = 0;
        transitionProgress = duration;
        transitionKind = kind;
        transitionSize = size;
        transitionMax = duration;
        if (transitionKind == 0) {
            transitionSize = 0;
            transitionProgress = 0;
            transitionMax = 1;
        }
    }

    private static boolean isWaiting() {
        if (transitionState == 0) return true;
        return false;
    }

    private static void resetWait() {
        transitionState = -1;
        transitionProgress = 0;
        transitionKind = 0;
        transitionSize = 0;
        transitionMax = 1;
    }

    static void rebuildLayers() {
        for (int layer = 0; layer < 2; layer++) {
            for (Actor actor = Actor.layerHeads[layer]; actor != null; actor = actor.next) {
                addLayer(actor);
            }
        }
    }

    private static void addLayer(Actor actor) {
        if (actor == null || layerCount >= layers.length) return;
        layers[layerCount++] = actor;
    }

    static boolean hasEvent() {
        if (currentEvent >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void clearState() {
        for (int i = 0; i < layerCount; i++) {
            layers[i] = null;
        }
        layerCount = 0;
        for (int i = 0; i < activeCount; i++) {
            actors[i] = null;
        }
        activeCount = 0;
        bytecode = null;
        opStart = null;
        opDone = null;
        opLength = null;
        opElapsed = null;
        opType = null;
        opFlags = null;
        opLayer = null;
        opReadPos = null;
        opStepX = null;
        opStepY = null;
        entryIds = null;
        entryLengths = null;
        currentEvent = -1;
        resetWait();
        focusLayer = null;
        batchActive = false;
        // an arena's hold ends with its scene
        focusObject = null;
        activeObjects = null;
    }

    /**
     * Parses the script header into entry tables, then walks every op once to record where it
     * starts and how many bytes it spans. Nothing is executed here. A null argument skips parsing
     * but still refills actors[] and resets the event state.
     */
    static void loadEvents(byte[] data) {
        if (data != null) {
            bytecode = data;
            setBuffer(data, 0);
            // The header is a count, then per entry a short id and a byte giving how many ops the
            // entry owns. Ops are stored back to back in entry order, so entry i's ops begin at
            // the sum of the earlier lengths.
            entryCount = readUnsignedByte();
            entryIds = new short[entryCount];
            entryLengths = new byte[entryCount];
            opCount = 0;
            for (int i = 0; i < entryCount; i++) {
                entryIds[i] = readShort();
                entryLengths[i] = readByte();
                // entryLengths is a signed byte, so an entry claiming more than 127 ops would read
                // as negative and shrink opCount.
                opCount += entryLengths[i];
            }
            opStart = new short[opCount];
            opDone = new boolean[opCount];
            opLength = new short[opCount];
            opElapsed = new int[opCount];
            opType = new byte[opCount];
            opFlags = new int[opCount];
            opLayer = new int[opCount];
            opReadPos = new int[opCount];
            opStepX = new int[opCount];
            opStepY = new int[opCount];
            for (int i = 0; i < opCount; i++) {
                // opStart points at the type byte. startEvent later seeks to opStart + 2 to land
                // just past the type and flags bytes.
                opStart[i] = (short) dataPos;
                opType[i] = readByte();
                opFlags[i] = readByte();
                // Types 2 and 3 carry a two-byte operand (a layer id or an actor index) that
                // startEvent reads. Every other type has none, so the skip must match that read
                // exactly.
                if (opType[i] == 2 || opType[i] == 3) {
                    skipBytes(2);
                }
                int numSubs = readShort();
                for (int s = 0; s < numSubs; s++) {
                    skipBytes(2);
                    int numArgs = readByte();
                    for (int a = 0; a < numArgs; a++) {
                        int argType = readUnsignedByte();
                        // Every argument type must be listed in skipOpArgs with its exact size. An
                        // unknown type skips nothing, and every later opStart/opLength would then
                        // be misaligned.
                        skipOpArgs(argType);
                    }
                }
                opLength[i] = (short) (dataPos - opStart[i]);
            }
            restoreBuffer();
        }
        // 填充 actors[] 数组
        for (int i = 16; i <= 37; i++) {
            FloatText sp = spriteSet[i];
            if (activeCount < actors.length) {
                actors[activeCount++] = sp;
            }
        }
        currentEvent = -1;
        transitionState = -1;
        transitionProgress = 0;
        skippable = false;
        focusLayer = null;
        batchActive = false;
    }

    // Skips the argument bytes that follow the given op code in the script stream.
    static void skipOpArgs(int opCode) {
        switch (opCode) {
            case 11:
                skipBytes(4);
                break;
            case 12:
                skipBytes(4);
                break;
            case 13:
                skipBytes(5);
                break;
            case 21:
                skipBytes(4);
                break;
            case 22:
                skipBytes(2);
                break;
            case 23:
                skipBytes(4);
                break;
            case 24:
                skipBytes(4);
                break;
            case 25:
                skipBytes(2);
                break;
            case 26:
                skipBytes(2);
                break;
            case 27:
                skipBytes(2);
                break;
            case 28:
                skipBytes(8);
                break;
            case 29:
                skipBytes(5);
                break;
            case 31:
                skipBytes(4);
                break;
            case 32:
                skipBytes(4);
                break;
            case 34:
                skipBytes(4);
                break;
            case 35:
                skipBytes(4);
                break;
            case 36:
                skipBytes(8);
                break;
            case 37:
                // Reading a short advances the stream the same two bytes a skip would.
                readShort();
                break;
            case 38:
                skipBytes(4);
                break;
            case 39:
                skipBytes(6);
                break;
            case 41:
                skipBytes(4);
                break;
            case 42:
                skipBytes(1);
                break;
            case 43:
                skipBytes(4);
                break;
            case 44:
                skipBytes(4);
                break;
            case 45:
                skipBytes(2);
                break;
            case 46:
                skipBytes(2);
                break;
            case 47:
                skipBytes(2);
                break;
            case 50:
                skipBytes(2);
                break;
            case 51:
                skipBytes(2);
                break;
            case 52:
                skipBytes(4);
                break;
            case 53:
                skipBytes(6);
                break;
            case 54:
                skipBytes(1);
                break;
            case 55:
                skipBytes(2);
                break;
            case 56:
                break;
            case 57:
                skipBytes(2);
                break;
            case 58:
                break;
            case 59:
                skipBytes(1);
                break;
            case 60:
                skipBytes(4);
                break;
            case 61:
                skipBytes(22);
                break;
            case 62:
                skipBytes(5);
                break;
            case 63:
                break;
            case 64:
                skipBytes(6);
                break;
            case 65:
                skipBytes(12);
                break;
            case 66:
                skipBytes(1);
                break;
            case 68:
                skipBytes(2);
                break;
            case 69:
                skipBytes(4);
                break;
            case 70:
                skipBytes(4);
                break;
            case 71:
                skipBytes(10);
                break;
            case 72:
                skipBytes(8);
                break;
            case 73:
                skipBytes(8);
                break;
            case 74:
                skipBytes(2);
                break;
            case 75:
                skipBytes(9);
                break;
            case 76:
                skipBytes(4);
                break;
            case 77:
                break;
            case 79:
                skipBytes(4);
                break;
            case 80:
                skipBytes(2);
                break;
            case 81:
                skipBytes(2);
                break;
            case 82:
                skipBytes(4);
                break;
            case 83:
                skipBytes(1);
                break;
            case 84:
                skipBytes(1);
                break;
            case 85:
                break;
            case 86:
                skipBytes(2);
                break;
            case 87:
                skipBytes(2);
                break;
            case 88:
                break;
            case 89:
                skipBytes(20);
                break;
            case 90:
                break;
            case 91:
                break;
            case 92:
                skipBytes(2);
                break;
        }
    }

    /**
     * Returns an op to its not-started state. Out-of-range indices are ignored, so callers can
     * pass entryOffset(...) + i without checking.
     */
    private static void resetOp(int idx) {
        if (idx >= opCount || idx <= -1) {
            return;
        }
        opDone[idx] = false;
        opStepX[idx] = 0;
        opStepY[idx] = 0;
        // -1 in opReadPos is what canFinish treats as "no pending time".
        opReadPos[idx] = -1;
        opElapsed[idx] = 0;
        // Only ops of types 2 and 3 own a layer; the others keep the default index 0.
        if ((opType[idx] == 2 || opType[idx] == 3) && opLayer[idx] >= 0 && layers[opLayer[idx]] != null) {
            layers[opLayer[idx]].setFlag(256, false);
            // Flag 512 marks layers that a type-3 op created, so only those are destroyed and
            // their slot cleared. Layers that were merely bound keep living and only lose flag
            // 256. Cleared slots at the end are given back, so a looping entry does not fill
            // layers[].
            if (layers[opLayer[idx]].hasFlag(512)) {
            	layers[opLayer[idx]].unlink();
                layers[opLayer[idx]] = null;
                while (layerCount > 0 && layers[layerCount - 1] == null) {
                    layerCount--;
                }
            }
        }
    }

    public static void openWebsite() {
        String url = "http://portal.example/cms/go/jpgd";
        try {
            JMIDlet.instance.platformRequest(url);
            saveSettings();
            GameCanvas.screenState = -1;
        } catch (Exception e) {
        }
    }

    static int findEntryIndex(int entryId) {
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == entryId) return i;
        }
        return -1;
    }

    /**
     * Sums the lengths of all earlier entries. For example, with lengths {3, 2, 4}, entry 2 starts
     * at op 5. Returns -1 for an out-of-range index.
     */
    static int entryOffset(int idx) {
        if (idx >= entryCount || idx <= -1) {
            return -1;
        }
        int off = 0;
        for (int i = 0; i < idx; i++) {
            off += entryLengths[i];
        }
        return off;
    }

    static boolean playEvent(int entryIndex) {
        return startEvent(entryIndex, 0, false, false);
    }

    /**
     * Stops whatever event is running, arms every op of the new entry, then runs each op's script
     * at least once. speed > 0 repeats each op to fast-forward roughly speed*100 time units.
     * Refuses while a batch is running, so a script cannot start an event from inside a
     * fast-forward.
     */
    static boolean startEvent(int idx, int speed, boolean overlay, boolean resume) {
        if (idx < 0 || batchActive) {
            return false;
        }
        if (speed < 0) speed = 0;
        // This must come before currentEvent is reassigned, because stopEvent resets the old
        // entry's ops and sets currentEvent to -1.
        stopEvent(currentEvent);
        currentEvent = idx;
        isOverlayActive = overlay;
        resumeFlag = resume;
        focusLayer = null;
        skippable = false;
        int off = entryOffset(currentEvent);
        if (off < 0) {
            return false;
        }
        // stopEvent left a wait pending through resetWait. The region is set to -1 again here so
        // the new event does not start in the waiting state.
        transitionState = -1;
        if (!isOverlayActive) setPlayerControl(false);
        for (int i = 0; i < entryLengths[currentEvent]; i++) {
            int op = off + i;
            if (op >= opCount || op <= -1) {
                continue;
            }
            resetOp(op);
            opDone[op] = true;
            setBuffer(bytecode, opStart[op] + 2);
            switch (opType[op]) {
                case 2: {
                    // bind to an existing layer by its id
                    short layerId = readShort();
                    int slot = -1;
                    for (int j = 0; j < layerCount; j++) {
                        if (layers[j] != null && layers[j].id == layerId) {
                            slot = j;
                            break;
                        }
                    }
                    opLayer[op] = slot;
                    if (slot >= 0) {
                        layers[slot].setFlag(256, true);
                    }
                    break;
                }
                case 3: {
                    // create a new layer from one of the preset sprites
                    short actorIdx = readShort();
                    // The new layer will land at layerCount once addLayer appends it below, unless
                    // layers[] is already full.
                    opLayer[op] = layerCount;
                    int[] position = { 0, 0, 0 };
                    if (actors[actorIdx] == spriteSet[20])
                        position[2] = 999;
                    Actor layer = Actor.createAt(14, position);
                    layer.setSprite(actors[actorIdx]);
                    layer.setFlag(512, true);
                    layer.setFlag(256, true);
                    layer.activate();
                    addLayer(layer);
                    break;
                }
            }
            // Skips the sub-op count. opReadPos then holds the stream offset of the op's first
            // sub-op, which is not a time value.
            skipBytes(2);
            opReadPos[op] = dataPos;
            if (resume) {
                // Bit 0x2 records whether this run was started as a resume.
                opFlags[op] |= 0x2;
            } else {
                opFlags[op] &= 0xFFFFFFFD;
            }
            restoreBuffer();
		}
        batchActive = (speed > 0);
        for (int i = 0; i < entryLengths[currentEvent]; i++) {
            int entryOp = off + i;
        	// For example, with speed 3 and frameDelta 50, time starts at 300 and the loop runs
        	// while the remainder stays above one frame. The do/while always runs at least once,
        	// even when speed is 0.
        	int time = speed * 100;
            do {
                ScriptRunner.runOpTrack(entryOp, currentEvent);
            } while ((time -= frameDelta) > frameDelta);
        }
        batchActive = false;
        return true;
    }

    private static void stopEvent(int idx) {
        if (idx >= 0) {
            int off = entryOffset(idx);
            if (off != -1) {
                for (int i = 0; i < entryLengths[idx]; i++) {
                    resetOp(off + i);
                }
            }
        }
        // Player control comes back here only when no overlay is active. isOverlayActive is then
        // forced to true, so a second stop in a row does not give it back again.
        if (!isOverlayActive) {
        	setPlayerControl(true);
        }
        currentEvent = -1;
        attachTargetTimed(activePlayer, 500);
        isOverlayActive = true;
        resumeFlag = false;
        skippable = false;
        resetWait();
    }

    /**
     * An entry is finished when every op is either unarmed, has opReadPos -1, or carries flag 0x4.
     * The first armed, timed op without 0x4 keeps the event running. An index of -1 or an unknown
     * index counts as finished.
     */
    private static boolean canFinish(int idx) {
        if (idx == -1) {
            return true;
        }
        int off = entryOffset(idx);
        if (off == -1) {
            return true;
        }
        int i = 0;
        while (i < entryLengths[idx]) {
            if (!opDone[off + i] || opReadPos[off + i] == -1 || (opFlags[off + i] & 0x4) != 0) {
                i++;
            } else {
            	return false;
            }
        }
        return true;
    }

    /**
     * Called each frame. It first burns down any wait, then holds while the focus layer has a
     * pending action. Otherwise it runs ops in order until one reports it consumed the frame, then
     * stops or restarts the event once nothing is left to do.
     */
    private static void updateEvent() {
        if (!hasEvent()) return;
        if (isWaiting()) {
            if (transitionState == 0) {
                transitionProgress -= frameDelta;
                if (transitionProgress <= 0)
                    transitionState = 1;
            }
            return;
        }
        if (focusLayer != null) {
            if (focusLayer.moveTarget != null) return;
            focusLayer = null;
        }
        int idx = currentEvent;
        if (entryLengths.length > 0) {
            int first = entryOffset(idx);
            int end = first + entryLengths[idx];
            int i = first;
            do {
                if (i < end) {
                    // Ops with flag 0x4 run only if they also carry 0x8. A true result from
                    // runOpTrack stops the scan, so later ops wait for the next frame.
                    if (opDone[i] && ((opFlags[i] & 0x4) == 0 || ((opFlags[i] & 0x8) != 0)) &&
                            ScriptRunner.runOpTrack(i, idx)) {
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            } while (true);
        }
        if (canFinish(currentEvent)) {
            // Resume mode loops the entry by re-arming it instead of stopping it.
            if (resumeFlag) {
                startEvent(currentEvent, 0, isOverlayActive, resumeFlag);
                return;
            }
            stopEvent(currentEvent);
        }
    }

    /**
     * Type 11 actors report their old position before the move and their new position after it,
     * with the last argument 1 and then 0. Type 12 actors also keep the target in params[12]/[13].
     */
    static void moveActorTo(Actor actor, int x, int y) {
        if (actor != null) {
            if (actor.type == 11) {
                setBlockedAt(actor, actor.animator.sprite, actor.params[5], actor.getPixelX(), actor.getPixelY(), false, 1);
            }
            actor.setPositionFixed(x, y);
            if (actor.type == 11) {
                setBlockedAt(actor, actor.animator.sprite, actor.params[5], actor.getPixelX(), actor.getPixelY(), false, 0);
            }
            if (actor.type == 12) {
            	actor.params[12] = x;
            	actor.params[13] = y;
            }
        }
    }

    static void setActorAnimation(Actor actor, int x, int y) {
        if (actor != null) {
        	// y is forced to -1, so the later setAnimation calls always receive -1.
        	y = -1; 
        	actor.animator.setAnimation(x, -1);
            if (actor.type == 12) {
                ((Enemy) actor).setMode(Enemy.modeFor(x));
                ((Enemy) actor).animator.setAnimation(x + ((Enemy) actor).getFrameOffset(), y);
            } else if (actor.type == 10)
                ((PlayerCharacter) actor).animator.setAnimation(x, y);
        }
    }

    /**
     * Runs the event regardless of its command. It is blocked only for commands 63 and 64 while a
     * batch is fast-forwarding. Returns true only when the command byte is 62.
     */
    static boolean triggerEvent(int eventId) {
        int i = findEvent(eventId);
        if (i < 0) return false;
        byte[] eventData = events[i];
        int cmdId = eventData[0] & 0xff;
        if (batchActive && (cmdId == 63 || cmdId == 64)) {
            return false;
        }
        executeEvent(i);
        if (cmdId == 62) {
            return true;
        }
        return false;
    }

    private static void resetCommands() {
        cmdArgs = null;
        cmdTimer = 0;
        cmdLimit = 0;
        retryCmd = -1;
        fallbackCmd = -1;
        cmdState = 0;
        cmdSprites = null;
        cmdIndex = -1;
        cmdPhase = -1;
        cmdIdle = true;
    }

    /**
     * Sets up a sequence of up to three key prompts. Zero entries are skipped. maxFrames is the
     * time allowed per prompt in GameCanvas.frameTime units. hitEventId and timeoutEventId are the
     * event ids fired on state 3 and state 4.
     */
    public static void initCommands(int prompt1, int prompt2, int prompt3, int maxFrames, int hitEventId, int timeoutEventId, int comboId) {
        cmdArgs = new int[3];
        cmdArgs[0] = prompt1;
        cmdArgs[1] = prompt2;
        cmdArgs[2] = prompt3;
        cmdTimer = 0;
        cmdLimit = maxFrames;
        retryCmd = hitEventId;
        fallbackCmd = timeoutEventId;
        cmdState = 1;
        cmdSprites = new Panel[3];
        cmdIndex = 0;
        // the first prompt is the first nonzero entry
        while (cmdIndex < 2 && cmdArgs[cmdIndex] == 0) {
            cmdIndex++;
        }
        cmdPhase = 0;
        int i = 0;
        while (i < 3) {
            if (cmdArgs[i] == 0) {
            	i++;
            } else {
            int frameIdx = -1;
            switch (cmdArgs[i]) {
                // Each frameIdx is spaced 3 apart. updateCommands adds 1 to show a hit and 2 to
                // show a miss, so each prompt owns three consecutive animations.
                case 1: frameIdx = 16; break;
                case 2: frameIdx = 19; break;
                case 3: case 13: case 32: frameIdx = 22; break;
                case 4: frameIdx = 25; break;
                case 5: case 15: case 34: frameIdx = 28; break;
                case 6: case 17: case 36: frameIdx = 31; break;
                case 7: case 16: case 35: frameIdx = 34; break;
                case 8: frameIdx = 37; break;
                case 9: case 14: case 33: frameIdx = 40; break;
                case 10: frameIdx = 43; break;
            }
            // Prompt codes 11 and 12 get no case above and so no sprite.
            if (frameIdx >= 0) {
                cmdSprites[i] = new Panel();
                cmdSprites[i].setSprite(spriteSet[20]);
                cmdSprites[i].setAnimation(frameIdx, -1);
            }
            i++;
        	}
        }
        setPlayerControl(false);
        cmdIdle = false;
    }

    private static void finishCommands() {
        cmdTimer = 0;
        cmdLimit = 0;
        cmdArgs = null;
        cmdSprites = null;
        cmdIndex = -1;
        if (cmdState == 3) {
            executeEvent(findEvent(retryCmd));
        } else if (cmdState == 4) {
            executeEvent(findEvent(fallbackCmd));
        }
        cmdState = 0;
        cmdIdle = true;
    }

    public static boolean isCommandActive() {
        if (cmdState != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCommandWaiting() {
        if (cmdState == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * State machine: 1 arms, 2 waits for the current prompt's key, 3 means all prompts hit, 4
     * means timed out. States 3 and 4 wait for the sprite animation and the idle flag, then
     * finishCommands fires the matching event. A stunned player aborts with no event.
     */
    private static void updateCommands() {
        if (!isCommandActive()) return;
        if (activePlayer.isStunned()) {
            cmdState = 0;
            finishCommands();
            return;
        }
        if (cmdSprites != null) {
            for (int ci = 0; ci < 3; ci++) {
                if (cmdSprites[ci] != null) {
                    updatePanel(cmdSprites[ci]);
                }
            }
        }
        switch (cmdState) {
            case 0:
                return;
            case 1:
                cmdState = 2;
                return;
            case 2: {
                    cmdTimer += GameCanvas.frameTime;
                    boolean done = false;
                    switch (cmdArgs[cmdIndex]) {
                        case 1: done = GameCanvas.isKeyPressed(6); break;
                        case 2: done = GameCanvas.isKeyPressed(7); break;
                        case 3: done = GameCanvas.isKeyPressed(8); break;
                        case 4: done = GameCanvas.isKeyPressed(9); break;
                        case 5: done = GameCanvas.isKeyPressed(10); break;
                        case 6: done = GameCanvas.isKeyPressed(11); break;
                        case 7: done = GameCanvas.isKeyPressed(12); break;
                        case 8: done = GameCanvas.isKeyPressed(13); break;
                        case 9: done = GameCanvas.isKeyPressed(14); break;
                        case 10: done = GameCanvas.isKeyPressed(15); break;
                        case 11: done  = GameCanvas.isKeyPressed(16); break;
                        case 12: done = GameCanvas.isKeyPressed(17); break;
                        case 13: done = GameCanvas.isKeyPressed(1); break;
                        case 14: done = GameCanvas.isKeyPressed(2); break;
                        case 15: done = GameCanvas.isKeyPressed(3); break;
                        case 16: done = GameCanvas.isKeyPressed(4); break;
                        case 17: done = GameCanvas.isKeyPressed(5); break;
                        // Codes 32 to 36 accept either of two keys. Each pairs a key from codes 3,
                        // 9, 5, 7 or 6 with one from codes 13 to 17.
                        case 32: done = GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1); break;
                        case 33: done = GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2); break;
                        case 34: done = GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3); break;
                        case 35: done = GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4); break;
                        case 36: done = GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5); break;
                    }
                    if (done) {
                        if (cmdSprites[cmdIndex] != null) {
                            cmdSprites[cmdIndex].setAnimation(cmdSprites[cmdIndex].getAnimation() + 1, 1);
                        }
                        int j = cmdIndex + 1;
                        int nextIdx;
                        do {
                            if (j >= 3) {
                                nextIdx = -1;
                                break;
                            }
                            if (cmdArgs[j] != 0) {
                                nextIdx = j;
                                break;
                            }
							j++;
                        } while (true);
                        if (nextIdx < 0) {
                            cmdState = 3;
                        } else {
                            cmdTimer = 0;
                            cmdIndex = nextIdx;
                        }
                        // Clears input so the same press cannot also satisfy the next prompt on
                        // this frame.
                        GameCanvas.clearKeys();
                    } else if (cmdTimer >= cmdLimit) {
                        // On timeout, every remaining prompt, including those with no sprite, is
                        // marked with the miss animation.
                        for (int k = cmdIndex; k < 3; k++) {
                            if (cmdSprites[k] != null) {
                                cmdSprites[k].setAnimation(cmdSprites[k].getAnimation() + 2, 1);
                            }
                        }
                        cmdState = 4;
                    }
                    return;
                }
            case 3:
            case 4:
                // A prompt without a sprite has no animation to wait for.
                if (cmdSprites != null &&
                        (cmdSprites[cmdIndex] == null || cmdSprites[cmdIndex].isFinished())) {
                    cmdSprites = null;
                }
                if (cmdPhase == 0) {
                    cmdIdle = true;
                } else if (!cmdIdle && activePlayer != null) {
                    // The 3 == cmdState check makes this branch run only when all prompts were
                    // hit.
                    if (3 == cmdState)
                    {
                        setPlayerControl(false);
                        activePlayer.partner = null;
                    }
                    cmdIdle = true;
                    setPlayerControl(true);
                }
                if (cmdIdle && cmdSprites == null)
                    finishCommands();
            default:
                return;
        }
    }

    /**
     * Acts once per finished sequence and does nothing while cmdIdle is set. State 3 (all hit)
     * starts the event named by the "hit" parameters and state 4 (timed out) the "timeout" ones.
     * The cmdIdle flag is set afterwards either way.
     */
    public static boolean tryCommand(int hitEventId, int hitSpeed, int timeoutEventId, int timeoutSpeed) {
        boolean started = false;
        if (cmdIdle) {
            return false;
        }
        started = false;
        if (3 == cmdState) {
            started = startEvent(findEntryIndex(hitEventId), hitSpeed, false, false);
        } else if (4 == cmdState) {
            started = startEvent(findEntryIndex(timeoutEventId), timeoutSpeed, false, false);
        }
        cmdIdle = true;
        return started;
    }

  private static final int TYPE_PLAYER = 10;
  private static final int TYPE_ENEMY = 12;

  private static final int TILETYPE_FLAG_BASIC = 0x0002;
  private static final int TILETYPE_FLAG_LOCKED = 0x0010;

  private static final int SPRITE_COUNT = 4;
  private static final int SPRITE_OFFSET_TILE = 6;

  private static final int MAX_REGIONS = 5;

  // Indices into the screen shake state
  private static final int C_OFFSET_X = 0;
  private static final int C_OFFSET_Y = 1;
  private static final int C_VELOCITY_X = 2;
  private static final int C_VELOCITY_Y = 3;
  private static final int C_LIMIT_X = 4;
  private static final int C_LIMIT_Y = 5;
  private static final int C_TIME = 6;
  private static final int C_COUNTER_MAX = 7;

  private static final int MOVE_TIMED = 0;
  private static final int MOVE_FOLLOW_TARGET = 1;

  private static int moveMode = MOVE_TIMED;

  static int camX = 0;
  static int camY = 0;
  private static int scrollStepX = 0;
  private static int scrollStepY = 0;

  private static Actor cameraTarget = null;
  private static int trackX = 0;
  private static int trackY = 0;
  private static int trackTime = 0;
  private static int trackDuration = 0;
  private static int startX;
  private static int startY;
  private static boolean clampEnabled = true;
  private static int[] counters = new int[C_COUNTER_MAX];
  private static int lastRegion = -1;

  public static int levelId = 0;
  public static int[] stageResults;
  private static int[] usedLayers;

  private static void resetState() {
    moveMode = MOVE_TIMED;
    scrollStepX = 0;
    scrollStepY = 0;
    cameraTarget = null;
    trackX = 0;
    trackY = 0;
    trackTime = 0;
    trackDuration = 0;
    startX = 0;
    startY = 0;
    counters[C_TIME] = 0;
    lastRegion = -1;
    if (activePlayer != null) {
      camX = activePlayer.getPixelX();
      camY = activePlayer.getPixelY();
    } else {
      camX = 0;
      camY = 0;
    }
    attachTarget(activePlayer);
  }

  public static void setScaledPosition(int newX, int newY) {
    camX = (newX << 8);
    camY = (newY << 8);
  }

  public static void setPosition(int x, int y) {
    camX = x;
    camY = y;
  }

  static void attachTarget(Actor target) {
    if (target != null) {
      cameraTarget = target;
      resetTrackCounters();
      moveMode = MOVE_FOLLOW_TARGET;
      updateActiveRegion();
    } else {
      cameraTarget = null;
    }
  }

  static void attachTargetTimed(Actor target, int duration) {
    if (target != null) {
      cameraTarget = target;
      trackDuration = duration;
      trackTime = 0;
      startX = camX;
      startY = camY;
      resetTrackCounters();
      moveMode = MOVE_TIMED;
    }
  }

  private static void resetTrackCounters() {
    if (cameraTarget != null) {
      trackX = 0;
      trackY = 0;
    }
  }

  private static void updateCamera() {
    int speedX = 0;
    int speedY = 0;

    if (cameraTarget != null) {
      // Moving into a different region starts a one-second timed glide, so the view does not snap
      // to the new region's bounds.
      if (lastRegion != activeRegion) {
        attachTargetTimed(cameraTarget, 1000);
        lastRegion = activeRegion;
      }

      // Remember where the view was drawn last frame (target position minus the old scroll step),
      // so a jump in the target can be absorbed into the scroll step.
      int oldX = camX + scrollStepX;
      int oldY = camY + scrollStepY;

      // Centre the view on the target; 45 * 1024 is 180 pixels in 8-bit fixed point, half of the
      // 360 wide view, and 40 * 1024 is 160, half of 320.
      camX = cameraTarget.posX - 45 * 1024;
      camY = cameraTarget.posY - 40 * 1024;

      final int deltaTime = GameCanvas.frameTime;

      switch (moveMode) {
        case MOVE_TIMED:
          camX = camX;
          camY = camY;

          clampCamera();

          camX = camX;
          camY = camY;

          // Add the jump of the clamped target into the scroll step, so the drawn view does not
          // move this frame and instead slides toward the new spot.
          scrollStepX += camX - oldX;
          scrollStepY += camY - oldY;

          if (trackTime >= 0 && trackTime < trackDuration) {
            // Never divide by zero; with one tick left the whole remaining distance is covered in
            // that tick.
            final int remainingTime = (trackDuration - trackTime) > 0 ? (trackDuration - trackTime) : 1;

            // Large values are divided before shifting to avoid overflow
            {
              final int distanceX = Math.abs(startX - camX);
              final int scaledX = fromFixed(distanceX) * deltaTime;

              // 0x7FFFFF is the largest value that can be shifted left by 8 without leaving the
              // int range, so larger products are divided first at the cost of precision.
              if (scaledX > 0x7FFFFF) {
                speedX = (scaledX / remainingTime) << 8;
              } else {
                speedX = (scaledX << 8) / remainingTime;
              }
            }

            {
              final int distanceY = Math.abs(startY - camY);
              final int scaledY = fromFixed(distanceY) * deltaTime;

              if (scaledY > 0x7FFFFF) {
                speedY = (scaledY / remainingTime) << 8;
              } else {
                speedY = (scaledY << 8) / remainingTime;
              }
            }
          } else {
            speedX = Math.abs(scrollStepX);

            speedY = Math.abs(scrollStepY);
          }

          trackTime += deltaTime;

          // The timed glide ends when the slide has closed fully or the duration has run out, and
          // following takes over.
          if ((scrollStepX == 0 && scrollStepY == 0) || trackTime >= trackDuration) {
            moveMode = MOVE_FOLLOW_TARGET;
          }
          break;
        case MOVE_FOLLOW_TARGET:
          if (cameraTarget == activePlayer) {
            // In state 2 the held direction pushes the scroll step toward a look-ahead, capped at
            // 12288 (48 pixels) vertically and 13824 (54 pixels) horizontally.
            switch (activePlayer.state) {
              case 2:
                if ((activePlayer.keys & 0x404) != 0) {
                  // The rate scales with the tick time; for example a tick of 70 gives 409 fixed
                  // units, about 1.6 pixels.
                  scrollStepY += (deltaTime * 409 / 70);
                  if (Math.abs(scrollStepY) > 12288) {
                    scrollStepY = 12288;
                  }
                } else if ((activePlayer.keys & 0x900) != 0) {
                  scrollStepY -= (deltaTime * 409 / 70);
                  if (Math.abs(scrollStepY) > 12288) {
                    scrollStepY = -12288;
                  }
                } else {
                  // With no vertical key held, the step only decays back toward its target at this
                  // rate.
                  speedY = (deltaTime * 409 / 70);
                }

                if ((activePlayer.keys & 0x2040) != 0) {
                  scrollStepX -= (deltaTime * 460 / 70);
                  if (Math.abs(scrollStepX) > 13824) {
                    scrollStepX = -13824;
                  }
                } else if ((activePlayer.keys & 0x1010) != 0) {
                  scrollStepX += (deltaTime * 460 / 70);
                  if (Math.abs(scrollStepX) > 13824) {
                    scrollStepX = 13824;
                  }
                } else {
                  speedX = (deltaTime * 460 / 70);
                }
                break;

              default:
                speedY = (deltaTime * 409 / 70);
                speedX = (deltaTime * 460 / 70);
                break;
            }

          } else {
            scrollStepX = 0;
            scrollStepY = 0;
          }
          break;
        default:
          break;
      }

      // Look-ahead targets in fixed point; -3776 and 4096 are about -14.75 and 16 pixels, -4248
      // and 4608 about -16.6 and 18 pixels.
      int targetY = 0;

      if (cameraTarget == activePlayer) {
        if ((activePlayer.keys & 0x900) != 0) {
          targetY = -3776;
        } else if ((activePlayer.keys & 0x404) != 0) {
          targetY = 4096;
        }
      }

      int targetX = 0;

      if (cameraTarget == activePlayer) {
        if ((activePlayer.keys & 0x2040) != 0) {
          targetX = -4248;
        } else if ((activePlayer.keys & 0x1010) != 0) {
          targetX = 4608;
        }
      }

      // Move the scroll step toward its target by at most the speed, stopping exactly on the
      // target without overshooting.
      if (scrollStepY > targetY) {
        scrollStepY = scrollStepY - speedY > targetY ? scrollStepY - speedY : targetY;
      }

      if (scrollStepY < targetY) {
        scrollStepY = scrollStepY + speedY < targetY ? scrollStepY + speedY : targetY;
      }

      if (scrollStepX > targetX) {
        scrollStepX = scrollStepX - speedX > targetX ? scrollStepX - speedX : targetX;
      }

      if (scrollStepX < targetX) {
        scrollStepX = scrollStepX + speedX < targetX ? scrollStepX + speedX : targetX;
      }

      // Subtracting the step puts the view back at the old spot plus the slid part of the change.
      camX -= scrollStepX;
      camY -= scrollStepY;

      // In the timed mode bounds were already applied before the slide, so clamping again here
      // would cancel the glide.
      if (moveMode == MOVE_FOLLOW_TARGET) {
        clampCamera();
      }

      // Final hard clamp to the level of layer 0, whose width and height are in pixels; the view
      // is 360 by 320 pixels.
      if (camX < 0) {
        camX = 0;
      }
      if (camX + (360 << 8) > (Panel.getWidth(0) << 8)) {
        camX = ((Panel.getWidth(0)) - 360) << 8;
      }
      if (camY < 0) {
        camY = 0;
      }
      if (camY + (320 << 8) > (Panel.getHeight(0) << 8)) {
        camY = ((Panel.getHeight(0)) - 320) << 8;
      }
    }

    // While a shake is running, its offset is added after all clamping, so a shake can push the
    // view up to one limit past the level edge.
    if (counters[C_TIME] > 0) {
      final int delta = frameDelta;
      counters[C_TIME] -= delta;

      if (counters[C_TIME] <= 0) {
        counters[C_TIME] = 0;
      }

      counters[C_OFFSET_X] += (counters[C_VELOCITY_X] * delta);

      // When the offset passes its limit it is pinned to the limit on the side it was moving
      // toward and the velocity reverses, so the shake bounces between plus and minus the limit.
      if (Math.abs(counters[C_OFFSET_X]) > Math.abs(counters[C_LIMIT_X])) {
        if (counters[C_VELOCITY_X] > 0) {
          counters[C_OFFSET_X] = counters[C_LIMIT_X];
        } else {
          counters[C_OFFSET_X] = -counters[C_LIMIT_X];
        }

        counters[C_VELOCITY_X] = -counters[C_VELOCITY_X];
      }

      counters[C_OFFSET_Y] += (counters[C_VELOCITY_Y] * delta);

      if (Math.abs(counters[C_OFFSET_Y]) > Math.abs(counters[C_LIMIT_Y])) {
        if (counters[C_VELOCITY_Y] > 0) {
          counters[C_OFFSET_Y] = counters[C_LIMIT_Y];
        } else {
          counters[C_OFFSET_Y] = -counters[C_LIMIT_Y];
        }

        counters[C_VELOCITY_Y] = -counters[C_VELOCITY_Y];
      }

      camX += counters[C_OFFSET_X];
      camY += counters[C_OFFSET_Y];
    }

    scrollTileLayers();

  }

  /**
   * Scroll every tile layer that has a sprite set to the camera's pixel position, taking the
   * integer part of the 8-bit fixed point value.
   */
  private static void scrollTileLayers() {
    for (int spriteCounter = 0; spriteCounter < SPRITE_COUNT; ++spriteCounter) {
      if (spriteSet[spriteCounter + SPRITE_OFFSET_TILE] == null) {
        continue;
      }

      Panel.setScroll(
          spriteCounter,
          GameCanvas.fromFixed((camX)),
          GameCanvas.fromFixed((camY)));
    }
  }

  /**
   * Only the duration is taken from the arguments; the offsets start at zero and the limit is one
   * pixel (256 fixed units). The velocity is 512 / 40 = 12 units per time unit, so with a delta of
   * about 21 the limit is reached in one step.
   */
  static void startShake(int duration, int magnitude, int timeStep, int acceleration) {
    counters[C_TIME] = duration;
    // The random calls keep the random sequence advancing even though their results are not used.
    GameCanvas.nextRandom();
    counters[C_OFFSET_X] = 0 << 8;
    GameCanvas.nextRandom();
    counters[C_OFFSET_Y] = 0 << 8;
    counters[C_LIMIT_X] = 1 << 8;
    counters[C_LIMIT_Y] = 1 << 8;
    counters[C_VELOCITY_X] = (counters[C_LIMIT_X] << 1) / (1 * 40);
    counters[C_VELOCITY_Y] = (counters[C_LIMIT_Y] << 1) / (1 * 40);
    vibrate(duration);
  }

  /**
   * Region bounds are stored in pixels and shifted into fixed point here. A region smaller than
   * the view centres the view on it; otherwise the view is held inside it on each axis.
   */
  private static void clampCamera() {
    if (!clampEnabled) {
      return;
    }

    if (activeRegion == -1) {
      return;
    }

    int x = (regionBounds[activeRegion][0]) << 8;
    int y = (regionBounds[activeRegion][1]) << 8;
    int width = (regionBounds[activeRegion][2]) << 8;
    int height = (regionBounds[activeRegion][3]) << 8;

    final int cameraWidth = 360 << 8;
    final int cameraHeight = 320 << 8;
    if (cameraHeight >= height) {
      camY = y + ((height - cameraHeight) >> 1);
    } else if (camY < y) {
      camY = y;
    } else if (camY + cameraHeight > y + height) {
      camY = y + height - cameraHeight;
    }

    if (cameraWidth >= width) {
      camX = x + ((width - cameraWidth) >> 1);
    } else if (camX < x) {
      camX = x;
    } else if (camX + cameraWidth > x + width) {
      camX = x + width - cameraWidth;
    }
  }

  public static int[][] regionBounds = null;
  private static int[][] regionTargets = null;
  private static int[] regionIds = null;
  public static int regionCount = 0;
  public static int activeRegion = -1;

  private static boolean outside = true;

  public static void resetCamera() {
    regionIds = new int[MAX_REGIONS];
    regionBounds = new int[MAX_REGIONS][];
    regionTargets = new int[MAX_REGIONS][];
    activeRegion = -1;
    regionCount = 0;
    outside = true;
  }

  public static boolean isOutside() {
    return outside;
  }

  /**
   * Reads one region from the current input: an id, bounds as x, y, width and height, then a
   * trigger rectangle whose x and y are relative to the bounds. Up to MAX_REGIONS regions fit;
   * regionCount is used as the region count.
   */
  public static void addRegion() {
    regionIds[regionCount] = readUnsignedShort();
    regionBounds[regionCount] = new int[4];
    regionBounds[regionCount][0] = readShort();
    regionBounds[regionCount][1] = readShort();
    regionBounds[regionCount][2] = readShort();
    regionBounds[regionCount][3] = readShort();

    regionTargets[regionCount] = new int[4];
    regionTargets[regionCount][0] = (readShort() + regionBounds[regionCount][0]);
    regionTargets[regionCount][1] = (readShort() + regionBounds[regionCount][1]);
    regionTargets[regionCount][2] = readShort();
    regionTargets[regionCount][3] = readShort();

    ++regionCount;
  }

  /**
   * The current region is kept while the target stays in its trigger rectangle; otherwise the
   * first matching trigger rectangle wins. outside is true only when the target is in no region's
   * bounds.
   */
  private static void updateActiveRegion() {
    if (cameraTarget != null) {
      int px = cameraTarget.getPixelX();
      int py = cameraTarget.getPixelY();

      boolean searchAll = true;
      if (activeRegion >= 0) {
        boolean found = pointInRect(px, py, regionTargets[activeRegion]);
        if (found) {
          searchAll = false;
        } else {
          activeRegion = -1;
        }
      }

      if (searchAll) {
        for (int ri = 0; ri < regionCount; ++ri) {
          boolean found = pointInRect(px, py, regionTargets[ri]);
          if (found) {
            activeRegion = ri;
            break;
          }
        }
      }

      int ri;
      for (ri = 0; ri < regionCount; ++ri) {
        boolean found = pointInRect(px, py, regionBounds[ri]);
        if (found) {
          outside = false;
          break;
        }
      }
      if (ri >= regionCount) {
        outside = true;
      }
    }
  }

  public static int getViewWidth() {
    return Panel.getWidth(0);
  }

  public static int getViewHeight() {
    return Panel.getHeight(0);
  }

  private static boolean containsLayer(int layerId) {
    for (int i = 0; i < usedLayers.length; i++) {
      if (layerId == usedLayers[i]) {
        return true;
      }
    }

    return false;
  }

  private static void drawGroundLayers() {
    Panel.drawGroundLayers(null, 0, 0, 0);
    Panel.drawGroundLayers(graphics, 0, 0, 0);
  }

  public static void drawTiles(Actor actor) {
    final int[] bbox = actor.getScreenBounds();
    if (bbox == null) {
      return;
    }

    // Tile spans cover the bounding box in 16-pixel tiles, with one extra on each axis for a box
    // that straddles a tile edge.
    final int tilesAcross = ((bbox[2] - bbox[0] + 16) / 16) + 1;
    final int tilesDown = ((bbox[3] - bbox[1] + 16) / 16) + 1;

    int tileMask = TILETYPE_FLAG_BASIC;
    final int actorY = actor.getPixelY();

    // For these types, the tile row at the actor's y is searched outward from the middle of the
    // box; if any tile there has the locked flag, locked tiles are also drawn.
    if (actor.type == TYPE_ENEMY || actor.type == TYPE_PLAYER) {
      final int start = bbox[0] / 16;
      final int half = (((bbox[2] / 16) - start) >> 1)
          + ((bbox[2] / 16 - start) % 2 == 0 ? 0 : 1);
      final int mid = start + half;
      final int ty = actorY / 16;

      for (int i = 0; i <= half; i++) {
        if (hasTileFlag(mid - i, ty, TILETYPE_FLAG_LOCKED)
            || hasTileFlag(mid + i, ty, TILETYPE_FLAG_LOCKED)) {
          tileMask = (TILETYPE_FLAG_BASIC | TILETYPE_FLAG_LOCKED);
          break;
        }
      }
    }

    int tileY;
    int tileTop;
    int tileX;
    int tileLeft;
    for (int layerId = 0; layerId < 3; layerId++) {
      if (!containsLayer(layerId)) {
        continue;
      }

      tileY = (bbox[1] / 16);
      tileTop = (tileY << 4) - Panel.getScrollY(layerId);

      for (int y = 0; y < tilesDown; y++) {
        // A row or column before the map's edge is skipped, with the counters still advanced.
        if (tileY < 0) {
          tileTop += 16;
          ++tileY;
          continue;
        }
        if (tileY >= Panel.getLayerRows(layerId)) {
          break;
        }

        tileX = (bbox[0] / 16);
        tileLeft = (tileX << 4) - Panel.getScrollX(layerId);
        for (int x = 0; x < tilesAcross; x++) {
          if (tileX < 0) {
            tileLeft += 16;
            ++tileX;
            continue;
          }
          if (tileX >= Panel.getLayerCols(layerId)) {
            break;
          }

          if (hasTileFlag(tileX, tileY, tileMask)) {
            final short tileIndex = (short) Panel.getTile(layerId, tileX, tileY);
            final int attributes = Panel.getTileFlags(layerId, tileX, tileY);

            if (tileIndex >= 0) {
              if (spriteSet[layerId + SPRITE_OFFSET_TILE].getType() != 0) {
                int drawX = tileLeft;
                int drawY = tileTop;

                // Flipped tiles are drawn from the opposite corner, so the drawing origin moves by
                // one tile.
                if ((attributes & 1) != 0) {
                  drawX += 16;
                }
                if ((attributes & 2) != 0) {
                  drawY += 16;
                }
                spriteSet[layerId + SPRITE_OFFSET_TILE].drawFrame(graphics, tileIndex, drawX, drawY, attributes, 0, 0);
              } else {
                spriteSet[layerId + SPRITE_OFFSET_TILE].drawTile(graphics, tileIndex, tileLeft, tileTop, attributes);
              }
            }
          }

          tileLeft += 16;
          ++tileX;
        }

        tileTop += 16;
        ++tileY;
      }
    }
  }

  private static void drawHud() {
    if (activePlayer == null) {
      return;
    }
    if (hasEvent() && (transitionState != -1)) {
      return;
    }

    final FloatText hudSprite = spriteSet[10];

    final int health = activePlayer.health;
    final int hpMax = activePlayer.params[3];

    final int[] bbox = { 0, 0, 0, 0 };

    int textX = 5;

    hudSprite.computeBounds(bbox, textX, 0, 0, 0);
    final int width = bbox[2] - bbox[0];
    final int height = bbox[3] - bbox[1];
    final int left = bbox[0];
    final int top = bbox[1];
    hudSprite.setPalette(0);
    hudSprite.drawFrame(graphics, 4, 1, 1, 0, 0, 0);
    final FloatText icons = spriteSet[2];

    // The bar width scales the frame width by health over max health; a max health of 0 would
    // divide by zero.
    final int hpWidth = ((health * width) / hpMax);
    setClip(graphics, left + 1, top + 1, hpWidth, height);

    hudSprite.drawFrame(graphics, 5, 1, 1, 0, 0, 0);

    // Restore a full-screen clip; the extra 20 pixels leave room below the screen height.
    setClip(graphics, 0, 0, screenWidth, (screenHeight + 20));

    hudSprite.setPalette(0);

    icons.drawFrame(graphics, 9, (240 + 120), 0, 0, 0, 0);

    final int uiRow = 0;
    int uiCol = 0;
    final int uiAmountCol = uiCol + 3;

    final int weaponXpos = 312;
    final int weaponYpos = 32;
    final int shellXpos = 335;
    final int shellYpos = 55;

    final int weaponId = activePlayer.weaponSlots[uiRow][uiCol];
    final int weaponAmount = activePlayer.weaponSlots[uiRow][uiAmountCol];

    // A value of -1 in the third column shows an icon next to the count in place of a total.
    if (activePlayer.weaponSlots[uiRow][uiCol + 2] == -1) {
      spriteSet[5].setPalette(7);
      spriteSet[5].drawString(graphics, weaponAmount + "/", weaponXpos, weaponYpos, 0,
          true);

      spriteSet[5].measureText(weaponAmount + "/", null);
      textX = FloatText.textWidth + weaponXpos;

      icons.drawFrame(graphics, 13, textX, weaponYpos, 0, 0, 0);
    } else {
      int weaponCapacityLeft = activePlayer.weaponSlots[uiRow][uiCol + 2] - 1;

      if (weaponCapacityLeft < 0) {
        weaponCapacityLeft = 0;
      }

      final int weaponCountTotal = weaponCapacityLeft * getRowCCell(weaponId, 8);

      spriteSet[5].setPalette(7);
      spriteSet[5].drawString(graphics, weaponAmount + "/" + weaponCountTotal, weaponXpos,
          weaponYpos, 0, true);
    }

    if (activePlayer.weaponSlots[uiRow + 1][uiCol + 2] == -1) {
      icons.drawFrame(graphics, 13, shellXpos, shellYpos, 0, 0, 0);
    } else {
      final int shellCountTotal = activePlayer.weaponSlots[uiRow + 1][uiCol + 2];
      spriteSet[5].drawString(graphics, String.valueOf(shellCountTotal), shellXpos,
          shellYpos, 0, true);
    }
  }

  private static byte[] stageData;

  private static int savedEvent;

  private static void clearBuffer() {
    stageData = null;
    savedEvent = -1;
  }

  public static void save() {
    writeState(false, -1);
  }

  /**
   * The first two bytes of the buffer are left free for the end offset of the data, written last, so writing
   * last, so writing starts at offset 2.
   */
  private static void writeState(boolean auto, int region) {
    clearBuffer();
    savedEvent = region;
    stageData = new byte[30 * 1024];
    setBuffer(stageData, 2);

    writeShort(levelId);
    for (int i = 0; i < 7; ++i) {
      writeShort(stageResults[i]);
    }
    if (activePlayer != null) {
      writeShort(activePlayer.id);
    } else {
      writeShort(-1);
    }
    // Each actor record is a fixed sequence of fields, and any reader must use the same order;
    // falling enemies add their mode and timer.
    for (Actor actor = Actor.layerHeads[0]; actor != null; actor = actor.next) {
      if (actor.hasFlag(512)) {
        actor.setFlag(512, false);
      }

      writeByte(actor.type);
      writeShort(actor.id);
      writeShort(actor.getPixelX());
      writeShort(actor.getPixelY());
      writeShort(actor.getFacingMask());
      writeShort(actor.getHealth());
      writeInt(actor.flags);
      if (actor.animator != null) {
        writeShort(actor.animator.getAnimation());
      } else {
        writeShort(-1);
      }
      // A placeholder field that is always -1, which keeps the record layout fixed.
      writeShort(-1);
      if (actor.params != null) {
        writeByte(actor.params.length);
        writeIntArray(actor.params, 0, actor.params.length);
      } else {
        writeByte(0);
      }
      switch (actor.type) {
        default:
          break;
        case TYPE_ENEMY:
          final Enemy enemy = (Enemy) actor;
          writeInt(enemy.mode);
          writeInt(enemy.timer);
          break;
      }
    }

    int dataEnd = dataPos;

    // Go back to offset 0 to fill in the two-byte end offset in front of the data.
    restoreBuffer();

    setBuffer(stageData, 0);

    writeShort(dataEnd);

    restoreBuffer();
  }

	private static final int ACTION_INIT = 0;

	private static final int ACTION_UPDATE = 1;

	private static final int ACTION_PAINT = 2;

	private static final int ACTION_EXIT = 3;

	public static final int STATE_TITLE = 1;

	public static final int STATE_GAME = 4;

	public static final int STATE_SHOP = 5;

	public static final int STATE_MENU = 6;

	private static int currentState;

	private static int pendingScreenState;

	private static boolean dirty;

	private static boolean initPending;

	public static int counter;

	public static int stateTime;

	public static boolean debugOverlay;

	private static int leftLabelId = -1;

	private static int rightLabelId = -1;

	private static int queuedEffect = -1;

	private static int queuedEffectTimer = 0;

	private static int actionDelay;

	private static Actor[] objectSlots = new Actor[10];

	private static int[][] rowTableA;

	private static int[][] rowTableB;

	private static int[][] rowTableC;

	private static int[][] rowTableD;

	private static int[] commandQueue = new int[160];

	private static int commandCount = 0;

	/**
	 * Each code is a 7-key sequence matched one key at a time, with its own progress counter. All
	 * seven codes share the first three keys and the last key, and differ only in the middle keys.
	 */
	private static int[] keySeqA = {16, 17, 7, 15, 10, 15, 17};

	private static int seqPosA;

	private static int[] keySeqB = {16, 17, 7, 9, 13, 15, 17};

	private static int seqPosB;

	public static boolean isPlaying;

	private static int[] keySeqC = {16, 17, 7, 15, 9, 15, 17};

	private static int seqPosC;

	public static boolean vibrateOn;

	private static int[] keySeqD = {16, 17, 7, 15, 12, 15, 17};

	private static int seqPosD;

	private static boolean showFps;

	private static int[] keySeqE = {16, 17, 7, 15, 13, 15, 17};

	private static int seqPosE;

	private static int[] keySeqF = {16, 17, 7, 15, 7, 15, 17};

	private static boolean isLoading;

	private static int seqPosF;

	private static int[] keySeqG = {16, 17, 7, 15, 15, 15, 17};

	private static int seqPosG;

	static Actor[] activeObjects;

	static Actor focusObject;

	public static FloatText[] spriteSet;

	private static int fpsFrames;

	private static int fpsValue;

	/**
	 * Timestamp of the previous tick, stored as a long so it can hold millisecond clock values
	 * without overflow.
	 */
	private static long fpsTimestamp;

	public static int frameDelta;

	/**
	 * Restores the saved stage state from stageData.
	 */
	public static void loadStage() {
		// Returns at once when no saved data is loaded, leaving the current stage untouched.
		if (stageData == null) {
			return;
		}
		setBuffer(stageData, 0);
		short dataEnd = readShort();
		levelId = readShort();
		// The header holds seven shorts for stageResults; the sixth slot is read and dropped, so
		// stageResults[5] keeps its in-memory value.
		for (int i = 0; i < 7; i++) {
			if (i == 5) {
				readShort();
			} else {
				stageResults[i] = readShort();
			}
		}
		// stageResults[5] rises by one on each restore and is held at 32767, the largest value a
		// short can carry when it is written back.
		stageResults[5]++;
		if (stageResults[5] > 32767) {
			stageResults[5] = 32767;
		}
		readShort();
		// Runs until the read position reaches the end offset read from the header.
		while (dataPos < dataEnd) {
			// Each actor record is read field by field in a fixed order, so this sequence must
			// match the layout used when the record was written.
			byte type = readByte();
			short id = readShort();
			short x = readShort();
			short y = readShort();
			short direction = readShort();
			short health = readShort();
			int flags = readInt();
			short animation = readShort();
			readShort();
			byte paramCount = readByte();
			int[] params;
			// A zero or negative parameter count leaves params null rather than an empty array.
			if (paramCount > 0) {
				params = new int[paramCount];
				readIntArray(params, 0, paramCount);
			} else {
				params = null;
			}
			Actor actor = Actor.findById0(id);
			if (actor != null) {
				actor.setPositionPixels(x, y);
				actor.facingMask = direction;
				actor.health = health;
				actor.flags = flags;
				if (actor.animator != null && animation >= 0) {
					actor.playAnimation(animation, -1);
				}
				actor.params = params;
				// resetState() runs after position, direction, health, flags, animation and params are
				// set, so it can rely on all of them.
				actor.resetState();
				// Type 12 records carry two extra ints (mode, then timer) after the common
				// fields, read only once the actor exists.
				if (type == 12) {
					Enemy enemy = (Enemy) actor;
					enemy.mode = readInt();
					enemy.timer = readInt();
				}
			} else if (type == 12) {
				// the two ints of a record whose actor is gone are still skipped
				skipBytes(8);
			}
		}
		// drop the actors flagged for removal
		Actor actor = Actor.layerHeads[0];
		while (actor != null) {
			Actor current = actor;
			// Step to the next actor before removing the current one so removal cannot break the
			// walk through the list.
			actor = actor.next;
			if (current.hasFlag(512)) {
				current.unlink();
			}
		}
		for (int i = 0; i < collisionMap.length; i++) {
			for (int j = 0; j < collisionMap[i].length; j++) {
				// 140 is 0x8c; tiles having those flags get exactly those bits cleared and keep
				// every other bit.
				if (hasTileFlag(i, j, 140)) {
					collisionMap[i][j] &= ~0x8c;
				}
			}
		}
		// Layers, queues and actors are rebuilt before the saved event runs and the camera moves,
		// so both see the restored stage.
		rebuildLayers();
		initQueues();
		initActors();
		setFullRedraw(true);
		executeEvent(savedEvent);
		updateCamera();
		restoreBuffer();
		// focusObject and activeObjects are cleared last, after the saved event has already run.
		focusObject = null;
		activeObjects = null;
	}

	/**
	 * A negative row yields null; the cell getters below turn that into -1.
	 */
	public static int[] getRowA(int rowIndex) {
		if (rowIndex < 0) {
			return null;
		}
		return rowTableA[rowIndex];
	}

	public static int[] getRowC(int rowIndex) {
		if (rowIndex < 0) {
			return null;
		}
		return rowTableC[rowIndex];
	}

	private static int[] getRowD(int rowIndex) {
		if (rowIndex < 0) {
			return null;
		}
		return rowTableD[rowIndex];
	}

	/**
	 * Returns -1 for a negative row; an index past the row length throws.
	 */
	public static int getRowACell(int rowIndex, int i) {
		int[] row = getRowA(rowIndex);
		if (row == null) {
			return -1;
		}
		return row[i];
	}

	public static int getRowBCell(int rowIndex, int i) {
		int[] row;
		if (rowIndex < 0) {
			row = null;
		} else {
			row = rowTableB[rowIndex];
		}
		if (row == null) {
			return -1;
		}
		return row[i];
	}

	public static int getRowCCell(int rowIndex, int i) {
		int[] row = getRowC(rowIndex);
		if (row == null) {
			return -1;
		}
		return row[i];
	}

	public static int getRowDCell(int rowIndex, int i) {
		int[] row = getRowD(rowIndex);
		if (row == null) {
			return -1;
		}
		return row[i];
	}

	/**
	 * The table is created on first use as 8 rows of 7 ints. Exactly rowTableA[index].length
	 * values are copied, so row must hold at least that many and index must be 0 to 7.
	 */
	public static void setRowA(int[] row, int index) {
		if (rowTableA == null) {
			rowTableA = new int[8][];
			for (int i = 0; i < 8; i++) {
				rowTableA[i] = new int[7];
			}
		}
		System.arraycopy(row, 0, rowTableA[index], 0, rowTableA[index].length);
	}

	/**
	 * Created on first use as 4 rows of 8 ints; index must be 0 to 3.
	 */
	public static void setRowB(int[] row, int index) {
		if (rowTableB == null) {
			rowTableB = new int[4][];
			for (int i = 0; i < 4; i++) {
				rowTableB[i] = new int[8];
			}
		}
		System.arraycopy(row, 0, rowTableB[index], 0, rowTableB[index].length);
	}

	/**
	 * Created on first use as 12 rows of 11 ints; index must be 0 to 11.
	 */
	public static void setRowC(int[] row, int index) {
		if (rowTableC == null) {
			rowTableC = new int[12][];
			for (int i = 0; i < 12; i++) {
				rowTableC[i] = new int[11];
			}
		}
		System.arraycopy(row, 0, rowTableC[index], 0, rowTableC[index].length);
	}

	/**
	 * Created on first use as 17 rows of 6 ints; index must be 0 to 16.
	 */
	public static void setRowD(int[] row, int index) {
		if (rowTableD == null) {
			rowTableD = new int[17][];
			for (int i = 0; i < 17; i++) {
				rowTableD[i] = new int[6];
			}
		}
		System.arraycopy(row, 0, rowTableD[index], 0, rowTableD[index].length);
	}

	/**
	 * Advances 0..4 by one (4 becomes 5); 5 or more gives -1. While loading, it always gives -1.
	 */
	private static int nextState(int type) {
		if (isLoading) {
			return -1;
		}
		if (type < 5) {
			type++;
		} else {
			type = -1;
		}
		return type;
	}

	private static void clearObjectSlots() {
		for (int i = 0; i < 10; i++) {
			objectSlots[i] = null;
		}
	}

	public static void resetQueues() {
		commandCount = 0;
	}

	/**
	 * Each command takes four ints, so the 160-int queue holds 40 commands before resetQueues
	 * empties it.
	 */
	public static boolean queueCommand(int cmd, int arg1, int arg2, int arg3) {
		commandQueue[(commandCount << 2)] = cmd;
		commandQueue[(commandCount << 2) + 1] = arg1;
		commandQueue[(commandCount << 2) + 2] = arg2;
		commandQueue[(commandCount << 2) + 3] = arg3;
		commandCount++;
		return true;
	}

	/**
	 * Each sequence moves one step on a matching key. Any other key, but not -1 (no key), sends it
	 * back to the start. The first sequence completed this frame ends the check and returns true.
	 */
	private static boolean checkCheatCodes() {
		int key = GameCanvas.getKey();

		if (currentState == STATE_MENU && key == keySeqA[seqPosA]) {
			if (++seqPosA == keySeqA.length) {
				seqPosA = 0;
				// musicVolume is 1 while the option cursor moves and the text shows, then becomes
				// 5 before settings are saved.
				musicVolume = 1;
				Input.setCursor(Input.findItem(Input.optionItem), -1);
				String message = GameCanvas.getText(75);
				showText(message, 3000, null, -1);
				musicVolume = 5;
				saveSettings();
				return true;
			}
		} else if (key != -1) {
			seqPosA = 0;
		}

		if (currentState == STATE_GAME && key == keySeqB[seqPosB]) {
			if (++seqPosB == keySeqB.length) {
				seqPosB = 0;
				isPlaying = !isPlaying;
				return true;
			}
		} else if (key != -1) {
			seqPosB = 0;
		}

		if (currentState == STATE_GAME && key == keySeqC[seqPosC]) {
			if (++seqPosC == keySeqC.length) {
				seqPosC = 0;
				vibrateOn = !vibrateOn;
				return true;
			}
		} else if (key != -1) {
			seqPosC = 0;
		}

		if (currentState == STATE_SHOP && key == keySeqG[seqPosG]) {
			new StringBuffer().append(key).append(" ssss");
			if (++seqPosG == keySeqG.length) {
				seqPosG = 0;
				layerFlags[8] = 99999999;
				return true;
			}
		} else if (key != -1) {
			seqPosG = 0;
		}

		// Unlike the other sequences, this one works in every state.
		if (key == keySeqD[seqPosD]) {
			if (++seqPosD == keySeqD.length) {
				seqPosD = 0;
				showFps = !showFps;
				return true;
			}
		} else if (key != -1) {
			seqPosD = 0;
		}

		if (currentState == STATE_GAME && key == keySeqE[seqPosE]) {
			if (++seqPosE == keySeqE.length) {
				seqPosE = 0;
				applyResultScore(102);
				return true;
			}
		} else if (key != -1) {
			seqPosE = 0;
		}

		if (currentState == STATE_GAME && key == keySeqF[seqPosF]) {
			if (++seqPosF == keySeqF.length) {
				seqPosF = 0;
				isLoading = !isLoading;
				applyResultScore(102);
				return true;
			}
		} else if (key != -1) {
			seqPosF = 0;
		}
		return false;
	}

	/**
	 * Every entry in activeObjects must be non-null with a non-null params array. Event 3 adds the
	 * frame time; any other matching event adds one.
	 */
	static void notifyObjectEvent(int eventId) {
		if (activeObjects == null) {
			return;
		}
		for (int i = 0; i < activeObjects.length; i++) {
			if (activeObjects[i].params[0] == eventId) {
				if (eventId == 3) {
					activeObjects[i].health += frameDelta;
				} else {
					activeObjects[i].health++;
				}
				new StringBuffer().append("\ufffd\u047e\ufffd\ufffd\u057c\ufffd\ufffd\ufffd\ufffd\u0363\ufffd")
						.append(eventId).append("\ufffd\u0136\ufffd\ufffd\ufffd\ufffd\ufffd").append(activeObjects[i].health)
						.append("\ufffd\ufffd\ufffd\ufffd\ufffd\u0739\ufffd").append(activeObjects[i].params[1])
						.append("\ufffd\ufffd");
			}
		}
	}

	/**
	 * Keeps the actor's sprite box (offsets from its position) strictly inside the focus object's area,
	 * where the arena's containment test holds. For example, a box from -8 to 8 keeps x at least
	 * sx + 9. Does nothing without a focus object.
	 */
	static void clampToBounds(Actor actor) {
		if (!hasFocusObject()) {
			return;
		}
		int sx = GameCanvas.fromFixed(focusObject.posX);
		int sy = GameCanvas.fromFixed(focusObject.posY);
		int ex = sx + focusObject.bounds[2];
		int ey = sy + focusObject.bounds[3];
		int x = actor.getPixelX();
		int y = actor.getPixelY();
		int lx = actor.spriteBox[0];
		int ly = actor.spriteBox[1];
		int rx = lx + actor.spriteBox[2];
		int ry = ly + actor.spriteBox[3];
		if (x + lx <= sx) {
			x = sx - lx + 1;
		} else if (x + rx >= ex) {
			x = ex - rx - 1;
		}
		if (y + ly <= sy) {
			y = sy - ly + 1;
		} else if (y + ry >= ey) {
			y = ey - ry - 1;
		}
		actor.setPositionPixels(x, y);
	}

	static boolean hasFocusObject() {
		if (focusObject != null) {
			return true;
		}
		return false;
	}

	private static void updatePanel(Panel panel) {
		if (!isOverlayActive) {
			// Without the overlay, panels advance at 10/16 speed; a frameDelta of 16 becomes 10.
			panel.update(frameDelta * 10 / 16);
			return;
		}
		panel.update(frameDelta);
	}

	GameScreen(Object midlet, Object display) {
		super(midlet, display);
		// Binds numeric key codes 50, 52, 54, 56 and 53 to the game actions shown.
		GameCanvas.bindKey(false, 50, 8);
		GameCanvas.bindKey(false, 52, 10);
		GameCanvas.bindKey(false, 54, 12);
		GameCanvas.bindKey(false, 56, 14);
		GameCanvas.bindKey(false, 53, 11);
		// Starts on the title state with init pending, so the first update runs its ACTION_INIT.
		currentState = STATE_TITLE;
		pendingScreenState = -1;
		dirty = false;
		initPending = true;
		counter = 0;
		stateTime = 0;
	}

	final void paint() {
		if (debugOverlay) {
			// Blacks out the 60-pixel strip below the 320-pixel play area, then limits drawing to
			// that area.
			GameCanvas.graphics.setClip(0, 320, 360, 60);
			GameCanvas.graphics.setColor(0x000000);
			GameCanvas.graphics.fillRect(0, 320, 360, 60);
			GameCanvas.graphics.setClip(0, 0, 360, 320);
		}
		handleStateEvent(ACTION_PAINT);
		// The bottom labels are drawn only when not busy. A message id of -1 draws nothing; -2
		// draws the sprite arrow, or a white triangle when that sprite is missing.
		if (!isBusy()) {
			if (currentState == STATE_GAME) {
				if (hasEvent() && skippable) {
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(5),
							6, 318, Graphics.LEFT | Graphics.BASELINE, true);
				} else if (!pauseBlocked) {
					spriteSet[5].setPalette(7);
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(8),
							348, 334, Graphics.RIGHT | Graphics.BASELINE, true);
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(91),
							12, 334, Graphics.LEFT | Graphics.BASELINE, true);
				}
			} else if (spriteSet != null && spriteSet[5] != null) {
				spriteSet[5].setPalette(7);
				if (leftLabelId != -1) {
					if (leftLabelId == -2) {
						if (spriteSet[10] != null) {
							int h = spriteSet[10].heightOf(0);
							spriteSet[10].drawFrame(GameCanvas.graphics, 0, 2, GameCanvas.height - h - 2, 0, 0, 0);
						} else {
							GameCanvas.graphics.setColor(0xffffff);
							GameCanvas.graphics.fillTriangle(2, GameCanvas.height - 10 + 1, 12, GameCanvas.height - 10 + 1,
									7, GameCanvas.height - 1);
						}
					} else {
						spriteSet[5].setPalette(1);
						spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(leftLabelId), 6, GameCanvas.height - 6, Graphics.LEFT | Graphics.BASELINE, true);
					}
				}

				if (rightLabelId != -1) {
					if (rightLabelId == -2) {
						if (spriteSet[10] != null) {
							int w = spriteSet[10].widthOf(0);
							int h = spriteSet[10].heightOf(0);
							spriteSet[10].drawFrame(GameCanvas.graphics, 0, GameCanvas.width - w - 2, GameCanvas.height - h - 1, 0, 0, 0);
						} else {
							GameCanvas.graphics.setColor(0xffffff);
							GameCanvas.graphics.fillTriangle(GameCanvas.width - 10 - 2, GameCanvas.height - 10 + 1, GameCanvas.width - 2,
									GameCanvas.height - 10 + 1,
									GameCanvas.width - 5 - 2, GameCanvas.height - 1);
						}
					} else {
						spriteSet[5].setPalette(1);
						spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(rightLabelId), GameCanvas.width - 6, GameCanvas.height - 6, Graphics.RIGHT | Graphics.BASELINE, true);
					}
				}
			}
		}

		if (debugOverlay) {
			GameCanvas.graphics.setColor(0x000000);
			GameCanvas.graphics.fillRect(0, 380, 360, 60);
		}
		if (showFps) {
			// FPS
			fpsFrames++;
			long now = System.currentTimeMillis();

			// The rate updates about once per second. For example, 30 frames over 1200 ms gives
			// 1000 * 30 / 1200 = 25.
			if (now - fpsTimestamp > 1000L) {
				fpsValue = 1000 * fpsFrames / (int) (now - fpsTimestamp);
				fpsFrames = 0;
				fpsTimestamp = now;
			}
			if (spriteSet != null && spriteSet[5] != null) {
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height + 20);
				GameCanvas.graphics.setColor(0xff000000);
				GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.width, 20);
				spriteSet[5].setPalette(1);
				spriteSet[5].drawString(GameCanvas.graphics, "" + fpsValue, 5, 5, Graphics.TOP | Graphics.LEFT, true);
				long total = Runtime.getRuntime().totalMemory() / 1024L;
				long free = Runtime.getRuntime().freeMemory() / 1024L;
				spriteSet[5].setPalette(1);
				spriteSet[5].drawString(GameCanvas.graphics, "MEM: " + free + "/" + total, 355, 5, Graphics.TOP | Graphics.RIGHT, true);
			}
		}
	}

	public final void update() {
		// A requested switch runs the old state's exit before currentState changes, then marks
		// init pending so the new state starts its frame with ACTION_INIT and counters at zero.
		if (dirty) {
			handleStateEvent(ACTION_EXIT);
			dirty = false;
			initPending = true;
			currentState = pendingScreenState;
			pendingScreenState = -1;
		}
		if (initPending) {
			initPending = false;
			counter = 0;
			stateTime = 0;
			handleStateEvent(ACTION_INIT);
		}
		handleStateEvent(ACTION_UPDATE);
		counter++;
		// counter counts frames; stateTime adds up frame time.
		stateTime += GameCanvas.frameTime;

		// Only update when the canvas isn't paused
		if (GameCanvas.paused || pauseHandled) {
			return;
		}
		if (queuedEffectTimer > 0) {
			queuedEffectTimer--;
			if (queuedEffectTimer <= 0) {
				queuedEffect = -1;
				queuedEffectTimer = 0;
			}
		}

		// wait until the current player is no longer running
		if (queuedEffect >= 0 && (currentPlayer == null || currentPlayer.getState() != Player.STARTED)) {
			playTrack(1, queuedEffect, false);
			queuedEffect = -1;
			queuedEffectTimer = 0;
		}

		try {
			// The delayed action waits actionDelay frames and is skipped in a frame where a state
			// switch is pending.
			if (!dirty) {
				if (resumeSong >= 0) {
					if (actionDelay <= 0) {
						playTrack(0, resumeSong, resumeLooping);
						resumeSong = -1;
					} else {
						actionDelay--;
					}
				}
			}
		} catch (Exception ex) {
		}

	}

	public final void onShow() {
		// The player is paused only when the canvas was running before onShow, so an already
		// paused game is not paused again.
		boolean wasPaused = GameCanvas.paused;
		super.onShow();
		if (!wasPaused) {
			pausePlayer();
		}
	}

	public final void processInput() {
		// While paused, the pending Pointer amount is added to layerFlags[8] and saved, and the
		// Pointer flags are reset so it is not applied twice.
		if (GameCanvas.paused) {
			if (Pointer.completed) {
				if (!Pointer.confirmPending || !Pointer.bonusActive) {
					layerFlags[8] += Pointer.amount;
					saveSettings();
					Pointer.bonusActive = false;
					Pointer.completed = false;
					setMode(STATE_MENU);
					applyResultScore(101);
				} else {
					Pointer.bonusActive = false;
					Pointer.completed = false;
					Pointer.confirmPending = false;
					if (layerFlags[8] + Pointer.amount < -layerFlags[10]) {
						layerFlags[8] += Pointer.amount;
						saveSettings();
						setMode(STATE_MENU);
						applyResultScore(101);
					} else {
						layerFlags[8] += layerFlags[10] + Pointer.amount;
						saveSettings();
					}
				}
			} else {
				if (Pointer.bonusActive) {
					Pointer.bonusActive = false;
					layerFlags[8] += layerFlags[10] + Pointer.amount;
				} else {
					layerFlags[8] += Pointer.amount;
				}
				saveSettings();
			}
			if (currentState == STATE_GAME && !pauseBlocked) {
				pauseHandled = true;
				openPauseMenu();
			}

			// Waits four frames before any delayed action runs after a pause.
			actionDelay = 4;
		}

		super.processInput();
		debugOverlay = true;
	}

	static void handleInputResult() {
		initQueues();
		resetQueues();
		Input.menuActive = false;
		if (Input.mode != 104) {
			Input.visible = false;
		}
		int entry = -1;
		// Modes 103 and 104 run the selected menu event. Mode 101 continues and 102 retries. The
		// first retry with music on also grants 5000 once per session.
		if (Input.mode != 104 && Input.mode != 103) {
			if (Input.mode == 101) {
				playTrack(0, 0, true);
				entry = findEntryIndex(Input.continueEntry);
			} else if (Input.mode == 102) {
				playTrack(0, 1, false);
				entry = findEntryIndex(Input.retryEntry);
				if (!extraOption && musicVolume > 0) {
					extraOption = true;
					layerFlags[8] += 5000;
					saveSettings();
					enqueueDialog(59, -1, -1, -1);
				}
			}
			startEvent(entry, 0, false, false);
			return;
		}
		executeEvent(startEventIndex);
		playTrack(0, 0, true);
	}

	static void unloadStage() {
		PlayerCharacter.clearNearbyTargets();
		Actor.clearLayer(0);
		Actor.visibleCount = 0;
		Actor.visibleBuffer = new Actor[150];
		Actor.enemies = new Actor[10];
		clearObjectSlots();
		clearState();
		cameraTarget = null;
		activePlayer = null;
		clearBuffer();
		resetCommands();
		clearDialog();
		clearPanels();
	}

	/**
	 * Unlike unloadStage, this also drops the button image, layers, events, buffers, score tables
	 * and panels.
	 */
	static void resetAll() {
		buttonImage = null;
		Input.reset();
		PlayerCharacter.clearNearbyTargets();
		Actor.resetAll();
		clearObjectSlots();
		Actor.releaseBubbleSprite();
		resetEvents();
		clearState();
		resetLayers();
		cameraTarget = null;
		activePlayer = null;
		clearBuffer();
		resetCommands();
		clearDialog();
		clearPanels();
		queueTexts = null;
		queueCallbacks = null;
		queueSprites = null;
		queueSpeakers = null;
		queueBegin = 0;
		queueEnd = 0;
		queueStep = 0;
		choiceDialogs = null;
		boxTargetHeight = 0;
		boxTargetWidth = 0;
		boxHeight = 0;
		boxWidth = 0;
		dialogBtns = null;
		queuePanel = null;
	}

	static void resetLayers() {
		spriteSet[6] = null;
		spriteSet[8] = null;
		spriteSet[9] = null;
		// Drops sprite slots 16 to 37 inclusive along with 6, 8 and 9.
		for (int i = 16; i <= 37; i++) {
			spriteSet[i] = null;
		}
		// and the scene's tile layers, which the menu would draw under its items
		for (int i = 0; i < 4; i++) {
			Panel.releaseLayer(i);
		}
	}

	static void setSoundFlags(boolean enabled) {
		Panel.setChannel(0, enabled);
		Panel.setChannel(2, enabled);
		Panel.setChannel(3, enabled);
	}

	static void releaseMenu() {
		Actor.resetAll();
		resetEvents();
		clearState();
		Input.mode = 0;
		Input.reset();
		spriteSet[1] = null;
		spriteSet[0] = null;
		spriteSet[3] = null;
		spriteSet[4] = null;
	}

	static void runKeyAction(int action) {
		startGame(action);
	}

	static void runMenuAction(int action) {
		applyResultScore(action);
	}

	static void setMenuInfo(int[] menuInfo) {
		Input.menuInfo = menuInfo;
		int[] itemIndices = new int[menuInfo.length];
		for (int i = 0; i < Input.menuInfo.length; i++) {
			itemIndices[i] = i;
			if (Input.menuInfo[i] <= 0) {
				break;
			}
		}
	}

    private static Image backBuffer;
    /**
     * The back buffer starts at 80x80.
     */
    private static int bufferWidth = 80;
    private static int bufferHeight = 80;
    private static Graphics bufferGraphics;
    private static int[] bufferPixels;
    private static int[] scratchPixels;
    private static int keyColorRgb;
    private static int shadowColorRgb;
    private static int shadowColor2Rgb;
    public static int musicVolume;
    private static int[] layerFlags = new int[12];
    private static Image buttonImage;
    private static int trackPriority[] = {200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100};
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    private static boolean flagZ;
    private static Player currentPlayer;
    private static int currentSong = -1;
    private static int currentEffect = -1;
    private static byte soundData[][];
    private static int[] trackTypes;
    private static int resumeSong = -1;
    private static boolean resumeLooping;
    private static Actor cachedEntity = null;
    private static byte[][] collisionMap;
    public static int startEventIndex = -1;
    public static PlayerCharacter activePlayer;
    public static boolean playerControl;

    /**
     * Interpolates each ARGB channel linearly; percent 0 gives from and 100 gives to. Example:
     * from 0xFF000000 to 0xFFFFFFFF at 50 gives red 0 + 255 * 50 / 100 = 127, so 0xFF7F7F7F.
     */
    public static int blendColor(int from, int to, int percent) {
        int fromA = from >>> 24, fromR = from >> 16 & 0xff, fromG = from >> 8 & 0xff, fromB = from & 0xff;
        int toA = to >>> 24, toR = to >> 16 & 0xff, toG = to >> 8 & 0xff, toB = to & 0xff;
        // The & 0xff keeps each channel in one byte, so percent outside 0..100 wraps instead of
        // spilling into the next channel.
        int alpha = fromA + (toA - fromA) * percent / 100 & 0xff;
        int red = fromR + (toR - fromR) * percent / 100 & 0xff;
        int green = fromG + (toG - fromG) * percent / 100 & 0xff;
        int blue = fromB + (toB - fromB) * percent / 100 & 0xff;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Smallest of 0 (or first, if negative), second and third. The 0 stands for the unmoved
     * top-left corner of the box being bounded.
     */
    private static int minBound(int base, int first, int second, int third) {
        int low = first > 0 ? 0 : first;
        int other = second < third ? second : third;
        if (low < other) return low;
        return other;
    }

    /**
     * Largest of 0 (or first, if positive), second and third. It pairs with minBound to span all
     * four corners.
     */
    private static int maxBound(int base, int first, int second, int third) {
        int high = first < 0 ? 0 : first;
        int other = second > third ? second : third;
        if (high > other) return high;
        return other;
    }

    // Table-based sine of an angle in degrees.
    private static int sinDegrees(int angle) {
        // Folds any angle into 0..359 first, so the table is only ever indexed with 0..90.
        while (angle >= 360)
            angle -= 360;
        while (angle < 0)
            angle += 360;
        // Uses sin(a) = -sin(a - 180) and sin(a) = sin(180 - a), so the table holds only the first
        // quadrant.
        if (angle > 180)
            return -sinDegrees(angle - 180);
        if (angle > 90)
            angle = 180 - angle;
        return sineTable[angle];
    }

    // Draws the actor's current frame scaled by the given percentage. The frame is rendered
    // into an off-screen buffer first; the magenta key color becomes transparent and the two
    // shadow colors become translucent black.
    static void drawShadow(Actor entity, int scale, int i) {
        FloatText frameSet = entity.animator.sprite;
        int sequence = entity.animator.getAnimation();
        int frame = entity.animator.getFrame();
        int x = entity.animator.x;
        int y = entity.animator.y;
        int angle = 0;
        // Unscaled, unrotated frames skip the buffer and per-pixel work entirely.
        if (scale == 100 && angle == 0) {
            if (sequence != -1) frameSet.drawFrame(graphics, sequence, frame, x, y, 0, 0, 0);
            else frameSet.drawFrame(graphics, frame, x, y, 0, 0, 0);
            return;
        }
        int bounds[] = new int[4];
        if (sequence == -1) frameSet.computeBounds(bounds, frame, 0, 0, 0);
        else frameSet.computeBounds(bounds, frameSet.frameOf(sequence, frame), 0, 0, 0);
        int left = bounds[0],
                top = bounds[1],
                width = bounds[2] - left,
                height = bounds[3] - top;
        // An empty frame has nothing to draw and would give zero-sized buffers below.
        if (width <= 0 || height <= 0) return;
        if (backBuffer == null) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = backBuffer.getGraphics();
            bufferPixels = new int[backBuffer.getWidth() * backBuffer.getHeight()];
            scratchPixels = new int[bufferPixels.length];
            // The key colors are compared as they are: the host's image graphics has no
            // getDisplayColor (it throws) and stores every color unchanged.
            int keyColor = 0xffff00ff,
                    shadowColor = 0xffbb00bb,
                    shadowColor2 = 0xffb200b2;
            // The three display-mapped keys are kept in keyColorRgb, shadowColorRgb and
            // shadowColor2Rgb. Only the low 24 bits are kept, because the loop compares RGB without
            // alpha.
            keyColorRgb = keyColor & 0xffffff;
            shadowColorRgb = shadowColor & 0xffffff;
            shadowColor2Rgb = shadowColor2 & 0xffffff;
        }
        if (width > backBuffer.getWidth() || height > backBuffer.getHeight()) {
            backBuffer = Image.createImage(width, height);
            bufferGraphics = backBuffer.getGraphics();
            bufferPixels = new int[backBuffer.getWidth() * backBuffer.getHeight()];
            scratchPixels = new int[bufferPixels.length];
        }
        // Fills with the magenta key so untouched pixels become transparent in the loop below.
        bufferGraphics.setColor(0xffff00ff);
        bufferGraphics.fillRect(0, 0, width, height);
        // Draws at -left, -top so the frame's bounding box starts at the buffer origin.
        if (sequence == -1) frameSet.drawFrame(bufferGraphics, frame, -left, -top, 0, 0, 0);
        else frameSet.drawFrame(bufferGraphics, sequence, frame, -left, -top, 0, 0, 0);
        if (bufferPixels == null || bufferPixels.length < width * height)
            bufferPixels = new int[width * height];
        backBuffer.getRGB(bufferPixels, 0, width, 0, 0, width, height);
        int sin = sinDegrees(angle);
        int cos = sinDegrees(angle + 90);
        // The sine values are treated as 14-bit fixed point; every product below is shifted right
        // by 14 to get pixels.
        int sinScaled = sin * scale / 100;
        int cosScaled = cos * scale / 100;
        // Inverse factors map output pixels back to source pixels. Sampling this way leaves no
        // holes when enlarging.
        int sinInverse = sin * 100 / scale;
        int cosInverse = cos * 100 / scale;
        // The two edge vectors and the far corner of the transformed box, in fixed point. Their
        // min and max give the output size.
        int widthX = width * cosScaled;
        int widthY = width * sinScaled;
        int heightX = height * -sinScaled;
        int heightY = height * cosScaled;
        int cornerX = widthX + heightX;
        int cornerY = widthY + heightY;
        int minX = minBound(0, widthX, heightX, cornerX);
        int minY = minBound(0, widthY, heightY, cornerY);
        int spanX = maxBound(0, widthX, heightX, cornerX) - minX;
        int spanY = maxBound(0, widthY, heightY, cornerY) - minY;
        int originX = minX >> 14;
        int originY = minY >> 14;
        // Rounds the span up to whole pixels and adds one. Example: spanX = 3 * 16384 + 1 gives 1
        // + 4 = 5 columns.
        int outWidth = 1 + (spanX + 16384 - 1 >> 14);
        int outHeight = 1 + (spanY + 16384 - 1 >> 14);
        if (scratchPixels == null || scratchPixels.length < outWidth * outHeight)
            scratchPixels = new int[outWidth * outHeight];
        int src[] = bufferPixels,
                dst[] = scratchPixels;
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int px = col + originX;
                int py = row + originY;
                int srcX = px * cosInverse + py * sinInverse >> 14;
                int srcY = py * cosInverse - px * sinInverse >> 14;
                // Output pixels that map outside the source frame stay fully transparent.
                if (srcX < 0 || srcX >= width || srcY < 0 || srcY >= height) {
                    dst[col + row * outWidth] = 0x00000000;
                } else {
                    int pixel = src[srcX + width * srcY];
                    // The magenta key becomes transparent, and both shadow colors become black at
                    // alpha 0x4d.
                    if ((pixel & 0xffffff) == keyColorRgb) pixel = 0x00000000;
                    if ((pixel & 0xffffff) == shadowColorRgb || (pixel & 0xffffff) == shadowColor2Rgb) {
                        pixel = 0x4d000000;
                    }
                    dst[col + row * outWidth] = pixel;
                }
            }
        }
        // The frame's own offset is transformed the same way, so scaling happens about the actor
        // position, not the frame corner.
        GameCanvas.drawRgb(graphics, dst, 0, outWidth, x + (left * cosScaled - top * sinScaled >> 14) + originX,
                y + (left * sinScaled + top * cosScaled >> 14) + originY, outWidth, outHeight, true, false, 0);
    }

    /**
     * Field order here is the record layout. A reader must consume the same sequence, starting
     * with the leading 6 byte, or every later field shifts.
     */
    public static void saveSettings() {
        byte data[] = new byte[2748];
        setBuffer(data, 0);
        writeByte(6);
        writeByte(volumeLevel);
        writeBoolean(musicEnabled);
        writeByte(0);
        writeBoolean(vibrationEnabled);
        writeBoolean(flagZ);
        writeBoolean(tutorialSeen);
        writeByte(musicVolume);
        writeBoolean(gameCleared);
        writeBoolean(specialUnlocked);
        writeBoolean(bonusMode);
        writeBoolean(extraOption);
        // All 12 captured player values go last, after the settings bytes.
        writeIntArray(layerFlags, 0, 12);
        restoreBuffer();
        GameCanvas.saveRecord("CST", data);
    }

    private static void initSettings() {
        layerFlags = new int[12];
        layerFlags[0] = 0;
    }

    private static void dumpSettings() {
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append("RMS:").append(layerFlags.length).toString());
        for (int i = 0; i < layerFlags.length; i++) {
            buf.append("-");
            buf.append(new StringBuffer().append(i).append(":").append(layerFlags[i]).toString());
        }
    }

    /**
     * Copies the player's persisted values into layerFlags. Setting slot 0 to 1 marks the snapshot
     * as present.
     */
    public static void captureState() {
        PlayerCharacter player = activePlayer;
        if (layerFlags == null) initSettings();
        if (layerFlags[0] == 0) layerFlags[0] = 1;
        layerFlags[6] = player.progress;
        layerFlags[5] = player.weaponSlots[1][2];
        layerFlags[4] = player.weaponSlots[0][3];
        layerFlags[3] = player.weaponSlots[0][2];
        layerFlags[7] = player.armor;
        layerFlags[1] = player.params[3];
        layerFlags[8] = player.money;
        layerFlags[2] = player.weaponSlots[0][0];
        layerFlags[9] = player.params[8];
        layerFlags[10] = player.maxSpeed;
        layerFlags[11] = player.meleeDamage;
        dumpSettings();
    }

    public static void restoreState() {
        PlayerCharacter player = activePlayer;
        // Slot 0 of 0 means no snapshot was captured, so the player is left untouched.
        if (layerFlags[0] != 0) {
            // Actor.loadWeaponSlot runs before the single fields are assigned, so the stored values override
            // whatever it sets.
            Actor.loadWeaponSlot(player, layerFlags[2]);
            player.progress = layerFlags[6];
            player.weaponSlots[1][2] = layerFlags[5];
            player.weaponSlots[0][3] = layerFlags[4];
            player.weaponSlots[0][2] = layerFlags[3];
            player.armor = layerFlags[7];
            player.params[3] = layerFlags[1];
            player.money = layerFlags[8];
            player.weaponSlots[0][0] = layerFlags[2];
            player.params[8] = layerFlags[9];
            player.maxSpeed = layerFlags[10];
            player.meleeDamage = layerFlags[11];
            player.updateAnimation();
            // Facing is taken from params[3] after updateAnimation, so it reflects the
            // restored value.
            player.facingMask = player.params[3];
            dumpSettings();
        }
    }

    public static void resetSettings() {
        musicVolume = 0;
        // Slots holding -1 keep that value, and only the others are reset before saving.
        if (layerFlags[3] != -1) {
            layerFlags[3] = 2;
            layerFlags[4] = 40;
        }
        if (layerFlags[5] != -1) layerFlags[5] = 0;
        saveSettings();
    }

    /**
     * Builds a 20x12 rounded shape. Magenta becomes fully transparent, and every other pixel keeps
     * only the 0x80 alpha bit, giving half-transparent black.
     */
    private static Image createButtonImage(int alpha, int imageWidth, int imageHeight, int arcWidth, int arcHeight) {
        byte iw = 20, ih = 12;
        Image img = Image.createImage(iw, ih);
        Graphics g = img.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, iw, ih);
        g.setColor(0);
        g.fillRoundRect(0, 0, iw, ih, 18, 10);
        int rgb[] = new int[iw * ih];
        img.getRGB(rgb, 0, iw, 0, 0, iw, ih);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == 0xff00ff) rgb[i] &= 0xffffff;
            else rgb[i] &= 128 << 24;
        }

        return Image.createRGBImage(rgb, iw, ih, true);
    }

    public static void drawIconCentered(int x, int y) {
        if (buttonImage != null)
            graphics.drawImage(buttonImage, x - buttonImage.getWidth() / 2, y - buttonImage.getHeight() / 2 - 1, 0);
    }

    public static void initResources() {
        try {
            loadTexts("/F0.png");

            // Entries 0..9 of the pack become the sound clips. The length reported for each read
            // is stored as its type, and loadTrack plays type 0 as WAV and any other value as
            // MIDI.
            soundData = new byte[10][];
            trackTypes = new int[10];
            openArchive("/F15.png");
            for (int i = 0; i < 10; i++) {
                soundData[i] = readArchiveEntry(i);
                trackTypes[i] = lastEntryType;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    /**
     * On any failure currentPlayer is left as it was before the call, so callers check it for null
     * afterwards.
     */
    private static void loadTrack(int index) {
        if (index < 0 || index >= 10)return;
        int type=trackTypes[index];byte[] data=soundData[index];
        if (data == null || data.length <= 0) return;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            if (type == 0)
                currentPlayer = Manager.createPlayer(bais, "audio/x-wav"); // WAV
            else currentPlayer = Manager.createPlayer(bais, "audio/midi"); // MIDI
            currentPlayer.realize();
            bais.close();
        } catch (Exception ex) {
            currentPlayer = null;
        }
    }

    public static void playEffect(int index) {
        playTrack(1, index, false);
    }

    public static void playMusic(int index, boolean looping) {
        playTrack(0, index, looping);
    }

    /**
     * Type 0 is music and type 1 is an effect. State 400 is Player.STARTED and 300 is PREFETCHED.
     * trackPriority decides whether a running clip may be replaced.
     */
    private static void playTrack(int type, int index, boolean loop) {
        if (!musicEnabled) return;
        if (index < 0) return;
        if (index < 0 || index >= 10) return;
        if (trackTypes == null) return;
        int priority=trackPriority[index];
        if (type == 0) {
                if (currentPlayer != null && currentSong >= 0 && currentPlayer.getState() == 400
                        && currentSong >= 0 && (trackPriority[currentSong] > priority || currentSong == index))
                    return;
                stopMusic();
                stopEffect();
                if (soundData == null || soundData[index] == null) return;
                loadTrack(index);
                if (currentPlayer == null) return;
                // A loop count of -1 repeats until stopped.
                if (loop) currentPlayer.setLoopCount(-1);
                else currentPlayer.setLoopCount(1);
                resumeLooping = loop;
                try { currentPlayer.start(); } catch (Exception e) { }
                currentSong = index;
        } else if (type == 1) {
            if (soundData == null || soundData[index] == null)
                return;
            if (currentPlayer != null && currentEffect >= 0 && currentPlayer.getState() == 400
                    && currentEffect >= 0 && (trackPriority[currentEffect] > priority || currentEffect == index)) {
                return;
            }
            // While anything is still playing, the effect is only queued in queuedEffect with a
            // countdown of 8 instead of cutting in.
            if (currentPlayer != null && currentPlayer.getState() == 400) {
                queuedEffect = index;
                queuedEffectTimer = 8;
                return;
            }
            stopMusic();
            stopEffect();
            loadTrack(index);
            if (currentPlayer == null) return;
            try { currentPlayer.start(); } catch (Exception e) { }
            currentEffect = index;
        }
    }

    /**
     * Action 1 turns the sound off, 2 turns it on, and 0 toggles it. Ids 0 and 2 control
     * musicEnabled and id 1 controls vibrationEnabled. Every change is saved at once.
     */
    static void toggleSound(int soundId, int action) {
        if (action == 1) {
            setSoundEnabled(soundId, false);
            return;
        } else if (action == 2) {
            setSoundEnabled(soundId, true);
            return;
        } else if (action == 0) {
            if (soundId == 0 || soundId == 2) {
                setSoundEnabled(soundId, !musicEnabled);
                if (!musicEnabled) {
                    stopMusic();
                    stopEffect();
                    return;
                }
                if (soundId == 0) {
                    playTrack(0, 0, true);
                    return;
                }
            } else if (soundId == 1) {
                setSoundEnabled(soundId, !vibrationEnabled);
                // Switching on gives a 1500 ms vibration as feedback.
                if (vibrationEnabled) vibrate(1500);
            }
        }
    }

    private static void setSoundEnabled(int soundId, boolean value) {
        if (soundId == 0 || soundId == 2) musicEnabled = value;
        else if (soundId == 1) vibrationEnabled = value;
        saveSettings();
    }

    /**
     * stopMusic and stopEffect release the same shared currentPlayer and differ only in
     * which index and queue they clear.
     */
    public static void stopMusic() {
        try {
            if (currentPlayer != null) {
                // A started player is stopped first, so it drops to PREFETCHED and deallocate then
                // releases its resources; close then gives the player itself back.
                if (currentPlayer.getState() == 400) currentPlayer.stop();
                if (currentPlayer.getState() == 300) currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            }
            currentSong = -1;
        } catch (Exception e) {
            currentSong = -1;
        }
    }

    public static void stopEffect() {
        queuedEffect = -1;
        queuedEffectTimer = 0;
        try {
            if (currentPlayer != null) {
                if (currentPlayer.getState() == 400) currentPlayer.stop();
                if (currentPlayer.getState() == 300) currentPlayer.deallocate();
                currentPlayer.close();
                currentPlayer = null;
            }
            currentEffect = -1;
        } catch (Exception e) {
            currentEffect = -1;
        }
    }

    /**
     * Remembers the playing song in resumeSong before releasing the player, so it can be resumed
     * later.
     */
    private static void pausePlayer() {
        try {
            if (musicEnabled && currentSong >= 0 && currentSong < 10 && currentPlayer != null && currentPlayer.getState() == 400)
                resumeSong = currentSong;
            stopMusic();
            stopEffect();
        } catch (Exception e) {
            resumeSong = -1;
        }
    }

    private static void vibrate(int durationMs) {
        Display.getDisplay(JMIDlet.instance).vibrate(durationMs);
    }

    static void setPlayerControl(boolean controlEnabled) {
        if (controlEnabled) {
            playerControl = true;
        } else {
            playerControl = false;
            if (activePlayer != null) activePlayer.setState(0);
        }
    }

    private static void resetScene() {
        overlayPanel = null;
        overlayVisible = false;
        cachedEntity = null;
    }

    static void setActivePlayer(PlayerCharacter player) {
        activePlayer = player;
    }

    private static void updateEntities() {
        Actor e = Actor.layerHeads[0];
        while (e != null) {
            Actor next = e.next;
            if (e.type == 14) {
                setTileFlags(e, 0, 4, false);
            } else if (e.type == 11 && e.animator != null) {
                setBlockedAt(e, e.animator.sprite, e.params[5],
                        e.getPixelX(), e.getPixelY(), false, 0);
            }
            e = next;
        }
    }

    /**
     * Tests the center tile and the four corners of a 16x16 box from x-8..x+7 and y-8..y+7. Mask
     * 173 (0xad) is the same one isWalkable rejects.
     */
    static boolean isBlockedArea(int x, int y) {
        int mask = 173;
        return hasTileFlag(x >> 4, y >> 4, mask)
                || hasTileFlag(x - 8 >> 4, y + 7 >> 4, mask)
                || hasTileFlag(x + 7 >> 4, y + 7 >> 4, mask)
                || hasTileFlag(x - 8 >> 4, y - 8 >> 4, mask)
                || hasTileFlag(x + 7 >> 4, y - 8 >> 4, mask);
    }

    // Returns a direction code for the tile with flag 32 at or next to the given pixel position, or -1.
    static int getBlockedDirection(int x, int y, int blockedMask) {
        // Checks the actor's own tile first, then left, right, up and down. The first tile that
        // matches decides the code.
        if (hasTileFlag(x >> 4, y >> 4, 32)) return 0;
        if (hasTileFlag((x >> 4) - 1, y >> 4, 32)) return 4096 + 16;
        if (hasTileFlag((x >> 4) + 1, y >> 4, 32)) return 8192 + 64;
        if (hasTileFlag(x >> 4, (y >> 4) - 1, 32)) return 1024 + 4;
        if (hasTileFlag(x >> 4, (y >> 4) + 1, 32)) return 2048 + 256;
        return -1;
    }

    /**
     * collisionMap is indexed [tx][ty] with 16-pixel tiles. Anything outside the map, or a missing
     * map, counts as not flagged.
     */
    static boolean hasTileFlag(int tx, int ty, int mask) {
        if (collisionMap == null) return false;
        if (tx >= collisionMap.length || tx < 0) return false;
        if (ty >= collisionMap[tx].length || ty < 0) return false;
        else if ((collisionMap[tx][ty] & mask) != 0) return true;
        return false;
    }

    /**
     * A missing map or an out-of-range tile counts as not walkable.
     */
    static boolean isWalkable(int tx, int ty) {
        if (collisionMap == null) return false;
        if (tx >= collisionMap.length || tx < 0) return false;
        if (ty >= collisionMap[tx].length || ty < 0) return false;
        if ((collisionMap[tx][ty] & 0xad) != 0) return false;
        return true;
    }

    static int toTile(int pixelPos) {
        return pixelPos >> 4;
    }

    static int toPixel(int tilePos) {
        return tilePos << 4;
    }

    static void setLayerVisible(Actor entity, int action, boolean forceUpdate) {
        setTileFlags(entity, action, 0x4, false);
    }

    /**
     * Operation 0 sets mask bits and 1 clears them. Any other value changes nothing. Tiles off the
     * map are skipped.
     */
    static void setTileFlags(Actor entity, int operation, int mask, boolean updateBounds) {
        if (entity == null) return;
        if (entity.bounds == null) return;
        if (collisionMap == null) return;
        if (entity.bounds[2] == 0 || entity.bounds[3] == 0) {
            return;
        }
        // Snaps the actor to the 16-pixel grid before its tiles are computed.
        if (updateBounds) {
            entity.setPixelX((entity.getPixelX() >> 4) << 4);
            entity.setPixelY((entity.getPixelY() >> 4) << 4);
        }
        int tx = (entity.getPixelX() + entity.bounds[0]) >> 4;
        int ty = (entity.getPixelY() + entity.bounds[1]) >> 4;
        int right = entity.getPixelX() + entity.bounds[0] + entity.bounds[2];
        int bot = entity.getPixelY() + entity.bounds[1] + entity.bounds[3];
        // Counts tiles from the start tile up to the right edge, adding one for a partly covered
        // last tile. Example: x 20, bounds 0 and 16 gives tx 1, right 36, and 2 - 1 + 1 = 2 tiles.
        int mapSpanW = (right >> 4) - tx + (right % 16 > 0 ? 1 : 0);
        int mapSpanH = (bot >> 4) - ty + (bot % 16 > 0 ? 1 : 0);
        for (int i = 0; i < mapSpanW; i++) {
            for (int j = 0; j < mapSpanH; j++) {
                if (tx + i >= 0 && ty + j >= 0 && tx + i < collisionMap.length && ty + j < collisionMap[tx + i].length) {
                    switch (operation) {
                        case 0:
                            collisionMap[tx + i][ty + j] |= mask;
                            break;
                        case 1:
                            collisionMap[tx + i][ty + j] &= ~mask;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Marks or clears flag 8 on a single tile row under the sprite. The width is the first frame
     * of the sequence plus 8. Example: width 24 gives clipW 32, 2 tiles, starting at (px - 8) >>
     * 4.
     */
    static void setBlockedAt(Actor entity, FloatText frameSet, int seqIdx, int px, int py, boolean updateBounds, int operation) {
        if (entity == null) return;
        if (collisionMap == null) return;
        int clipW = frameSet.widthOf(frameSet.frameOf(seqIdx, 0)) + 8;
        frameSet.heightOf(frameSet.frameOf(seqIdx, 0));
        int mapSpanH = 1;
        int tx = (px - clipW / 2 + 8) >> 4;
        int ty = (py - 8) >> 4;
        int mapSpanW = clipW >> 4;
        // Sprites narrower than 8 pixels would cover no tile, so they take just the tile under px.
        if (mapSpanW == 0) {
            mapSpanW = 1;
            tx = px >> 4;
        }
        for (int i = 0; i < mapSpanW; i++) {
            for (int j = 0; j < mapSpanH; j++) {
                if (tx + i >= 0 && ty + j >= 0 && tx + i < collisionMap.length && ty + j < collisionMap[tx + i].length) {
                    switch (operation) {
                        case 0:
                            collisionMap[tx + i][ty + j] |= 8;
                            break;
                        case 1:
                            collisionMap[tx + i][ty + j] &= ~8;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh map with room for 250 rows and no menu selection.
     */
    public static void resetMap() {
        tempEventCount = 0;
        sceneEventCount = 0;
        events = new byte[250][];
        startEventIndex = -1;
    }

    /**
     * Ends the menu-type loads (phases 0 and 4): sets up the dialog queues and runs the start event
     * of the script just loaded.
     */
    static void finishLoading() {
        initQueues();
        executeEvent(startEventIndex);
    }

    /** Called when the player's death animation has ended: runs the game-over event of record 113. */
    static void gameOver() {
        executeEvent(findEvent(Input.gameOverEvent));
    }

    /** Closes the Input menu, so state 6 opens it anew on the page Input.resultScreenId names. */
    static void initMenu() {
        Input.reset();
    }

    /** Puts the menu cursor on the first item of the page. */
    static void initMenuItems() {
        Input.setCursor(0, 1);
    }

    /** Shows (true) or hides the menu items and the dimmed backdrop of state 6. */
    static void openMenu(boolean show) {
        Input.visible = show;
        Input.menuVisible = show;
    }

    /** Creates the translucent button image that drawIconCentered draws. */
    static void initHud() {
        buttonImage = createButtonImage(128, 20, 12, 18, 10);
        Actor.initBubbleSprite();
    }

    /** Sets whether the next frame redraws the whole screen. */
    static void setFullRedraw(boolean full) {
        needsRedraw = full;
    }

    /**
     * Drops actors, events and op tables before a fresh script load, and allocates the event table
     * that ScriptRunner.loadScript stores the script's events into.
     */
    static void clearActors() {
        resetAll();
        resetMap();
    }

    /**
     * Empties the op tables and collects the loaded actors into layers, so the op script that
     * loadEvents parses next can bind them by id.
     */
    static void prepareEvents() {
        clearState();
        rebuildLayers();
    }

    /** Resets the event state and refills the preset sprites after a checkpoint restore. */
    static void initActors() {
        loadEvents(null);
    }

    /** Whether the sprite of this slot is loaded with its selected parts mirrored; none is. */
    static boolean spriteHasFrames(int slot) {
        return false;
    }

    /** Whether the sprite of this slot is loaded mirrored as a whole; none is. */
    static boolean spriteHasImages(int slot) {
        return false;
    }

    /** Whether the current map uses the sprite of this slot; every slot is loaded. */
    static boolean spriteNeeded(int slot) {
        return true;
    }

    /**
     * Event 112: glides the camera over duration ms until the pixel point (x, y) is in the middle
     * of the view; the view stays there until the camera is attached to an actor again.
     */
    static void moveCameraTo(int x, int y, int duration) {
        Actor point = new Actor();
        point.posX = x << 8;
        point.posY = y << 8;
        attachTargetTimed(point, duration);
    }

    /**
     * Points the tile layers at the screen before a menu or map load. The view and tile sizes are
     * the fixed 360x320 and 16x16 the layers use.
     */
    static void setupBackdrop(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        drawGroundLayers();
    }
}
