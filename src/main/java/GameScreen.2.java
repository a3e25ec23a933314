/**
 * Screen controller whose behaviour is selected by the static state field; every state is driven
 * through handleState with an enter, update, draw or reset phase, and all fields are shared
 * statics that persist across states.
 */
public final class GameScreen extends GameCanvas
{
  private static int state;
  private static boolean stateFlag;
  public static int offsetX;
  public static int offsetY;
  private static int confirmLastOption = 1;
  private static int confirmDefault = 0;
  private static boolean purchaseFailed = false;
  private static int categoryCursor = 0;
  private static int selectedCategory = -1;
  private static int itemIndex = 0;
  private static int itemCount;
  private static int confirmState = -1;
  private static int confirmCursor = 0;
  private static Panel shopPanel;
  private static boolean itemOwned = false;
  private static boolean itemLocked = false;
  private static int[] itemData;
  public static boolean needsRedraw;
  private static StringBuffer itemDescription;
  private static Panel cursorPanel;
  public static int loadingType;
  private static int loadingStyle;
  private static int nextMode;
  public static int loadingProgress;
  public static int loadingSteps;
  private static boolean awaitingLoad;
  public static boolean loadingDone;
  public static int tick = 0;
  private static boolean extraOption = false;
  private static byte[] loadBuffer = null;
  private static int loadBufferLength = 0;
  private static byte[] extraBuffer = null;
  private static int extraBufferLength = 0;
  private static int[] tempValues;
  private static int savedCategory = -1;
  private static int savedItem = -1;
  private static boolean menuOpen = false;
  private static int panelWidth = 80;
  private static int[] rowOffsets;
  private static int[] columnOffsets;
  private static int scrollX;
  private static int scrollY;
  private static boolean tutorialSeen;
  public static int difficulty;
  private static int[] saveData = new int[12];
  public static boolean soundEnabled;
  public static boolean vibrationEnabled;
  private static boolean musicEnabled;
  private static int eventIndex = 0;
  private static int eventTarget = -1;
  private static boolean drawWorld = true;
  static boolean playerControl = false;
  private static Panel overlayPanel = null;
  private static int overlayX;
  private static int overlayY;
  private static boolean overlayVisible = false;
  private static int scoreValue = 0;
  private static int comboCount = 0;
  private static int hitCount = 0;
  private static int killCount = 0;
  private static int bonusCount = 0;
  private static Panel effectPanel = null;
  private static Panel[] popupPanels;
  private static int[] popupTimers;
  private static int[] popupXs;
  static int eventStep = 0;
  private static int currentEventId = -1;
  static boolean skipEnabled = false;
  static boolean skipRequested = false;
  static boolean skipping = false;
  private static int transitionType = -1;
  private static int transitionTime = 0;
  private static int transitionStyle = 0;
  private static int transitionBarHeight = 0;
  private static int transitionDuration = 1;
  private static int[] commandSlots;
  private static int commandTimer = 0;
  private static int commandTimeLimit;
  private static int commandPhase = 0;
  private static Panel[] commandPanels = null;
  private static int selectedCommand = -1;
  static int cameraX = 0;
  static int cameraY = 0;
  private static int cameraOffsetX = 0;
  private static int cameraOffsetY = 0;
  private static int[] eventFlags = new int[7];
  public static int chapter = 0;
  private static boolean showMap = true;
  private static boolean gameCleared = false;
  public static boolean paused;
  static Actor focusActor;
  private static int volumeLevel = 8;
  private static boolean pauseHandled;
  public static FloatText[] sprites;
  public static PlayerCharacter player;
  public static int frameDelta;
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
  private void handleState(int phase) {
    switch (state) {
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
            soundEnabled = readBoolean();
            // This byte is read and discarded so that the fields after it keep their positions in
            // the record.
            readByte();
            vibrationEnabled = readBoolean();
            musicEnabled = readBoolean();
            tutorialSeen = readBoolean();
            difficulty = readUnsignedByte();
            gameCleared = readBoolean();
            specialUnlocked = readBoolean();
            bonusMode = readBoolean();
            extraOption = readBoolean();
            // Twelve ints fill saveData. The shop below treats saveData[8] as the spendable
            // balance and writes purchases into the other slots.
            readIntArray(saveData, 0, 12);
            restoreBuffer();
            volumeLevel = 8;
          } else {
            volumeLevel = 8;
            tutorialSeen = false;
            difficulty = 0;
            specialUnlocked = false;
            bonusMode = false;
            gameCleared = false;
            extraOption = false;
            initSettings();
            saveSettings();
          }
          Input.init();
          // This runs after either branch, so specialUnlocked is always true once startup
          // finishes, and it is persisted at once.
          specialUnlocked = true;
          saveSettings();
        }
        if (phase == 1) {
          // The update phase of the start state runs set-up and then hands over to the loading
          // state (3). nextMode 6 makes loading finish in state 6.
          GameCanvas.encoding = "UTF-8";
          sprites = new FloatText[38];
          soundEnabled = false;
          vibrationEnabled = false;
          musicEnabled = false;
          pauseHandled = false;
          Input.repeatDelay = 104;
          loadingType = 0;
          loadingStyle = 0;
          nextMode = 6;
          setMode(3);
        }
        if (phase == 2) {
          GameCanvas.graphics.setColor(-1);
          GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 340);
        }
        break;
      case 3:
        if (phase == 0) {
          setPendingMove(-1, -1, false);
          loadingDone = false;
          awaitingLoad = true;
          loadingProgress = 0;
          // loadingSteps sets the denominator for the progress image below, so every value set
          // here must be at least 2. Types not listed keep the previous value.
          switch (loadingType) {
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
          loadBuffer = null;
          loadBufferLength = 0;
          extraBuffer = null;
          extraBufferLength = 0;
        }
        if (phase == 3) {
          loadingType = 5;
        }
        if (phase == 1) {
          ScriptRunner.runFrame();
          // The mode changes only once the loader reports completion. nextMode is then cleared to
          // -1 so a later completion flag cannot switch mode a second time.
          if (awaitingLoad && loadingDone) {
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
          if (sprites == null
              || loadingStyle == 1 && sprites[15] == null
              || loadingStyle == 2 && sprites[1] == null) {
            loadingStyle = 0;
          }
          if (loadingStyle == 1) {
            // The image index scales progress over 11 frames and is capped at 10. For example,
            // with 17 steps, progress 8 gives 8*11/16 = 5, and progress 16 gives 11, which is
            // clamped to 10.
            int frame = loadingProgress * 11 / (loadingSteps - 1);
            if (frame > 10) {
              frame = 10;
            }
            sprites[15].drawFrame(GameCanvas.graphics, frame, 180, 290, 0, 0, 0);
          } else if (loadingStyle == 0) {
            GameCanvas.graphics.setColor(0xffffff);
            String s = ".";
            // The dot count cycles with progress: 0 gives ".", 1 gives "..", 2 gives "...", and
            // then it repeats.
            if (loadingProgress % 3 == 1) {
              s = "..";
            } else if (loadingProgress % 3 == 2) {
              s = "...";
            }
            GameCanvas.graphics.drawString(s, 180, 290, 33);
          } else if (loadingStyle == 2) {
            sprites[1].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
          }
        }
        break;
      case 4:
        if (phase == 0) {
          setPendingMove(-1, -1, false);
          loadingType = 5;
        }
        if (phase == 1) {
          checkCheatCodes();
          frameDelta = GameCanvas.elapsedTime;
          // The player keeps control while no event runs, or during an event when skipping is
          // allowed.
          playerControl = !hasEvent() || skipEnabled;
          if (!hasEvent() && !isCommandActive() && !player.isStunned() && !isWaiting() && !isDialogActive()) {
            menuOpen = false;
          } else {
            menuOpen = true;
          }
          boolean skipped;
          // A skip needs an active event, a pending skip request and key 18 in the same frame.
          if (hasEvent() && skipRequested && GameCanvas.isKeyPressed(18)) {
            if (hasEvent()) {
              skipping = true;
              // The event is advanced synchronously until it can finish, with skipping set for the
              // whole loop. The loop ends only when canFinish returns true for the current event.
              while (!canFinish(currentEventId)) {
                updateEvent();
              }
              skipping = false;
              // After a skip, queues, flag 6 and the camera target are reset and the camera offset
              // is zeroed. This returns the scene to normal play with the camera on the player.
              initQueues();
              eventFlags[6] = 0;
              attachTarget(player);
              cameraOffsetX = 0;
              cameraOffsetY = 0;
              updateCamera();
            }
            skipRequested = false;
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
                      applyPanelAlpha(popupPanels[i]);
                      popupTimers[i] -= frameDelta;
                      // Popups are anchored to a world x. Subtracting the camera position in
                      // pixels keeps them fixed in the world while the view scrolls.
                      popupPanels[i].setPosition(popupXs[i] - GameCanvas.toPixels(cameraX), popupPanels[i].y);
                      if (popupTimers[i] <= 0) {
                        popupPanels[i] = null;
                        popupTimers[i] = 0;
                        popupXs[i] = -1;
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
                    popupXs = null;
                  }
                }
                updateQueue();
                if (!isDialogActive()) {
                  updateCommands();
                  Actor.updateAll();
                  if (player == null) {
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
              int left = GameCanvas.toPixels(focusActor.x);
              int top = GameCanvas.toPixels(focusActor.y);
              int right = left + focusActor.bounds[2];
              int bottom = top + focusActor.bounds[3];
              int camLeft = GameCanvas.toPixels(cameraX);
              int camTop = GameCanvas.toPixels(cameraY);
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
              drawSprites();
            }
            // Pausing triggers on key 19 or on an interruption, but never while a menu, event or
            // dialog holds the screen. pauseHandled makes an interruption pause only once.
            if ((GameCanvas.getKey() == 19 || GameCanvas.interrupted && !pauseHandled)
                && !menuOpen) {
              pauseHandled = true;
              pausePlayer();
              returnToMenu();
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
          resetClip();
          if (drawWorld) {
            Actor.drawTiles(0);
            if (showMap) {
              Panel.drawLayer(GameCanvas.graphics, 0, 0, 3);
            }
            if (overlayVisible) {
              overlayPanel.setPosition(overlayX - GameCanvas.toPixels(cameraX), overlayY - GameCanvas.toPixels(cameraY));
              overlayPanel.draw();
            }
            Actor.drawAll();
            drawText();
            drawPanels();
            if (isCommandActive()) {
              int count = 0;
              for (int i = 0; i < 3; i++) {
                if (commandSlots[i] != 0) {
                  count++;
                }
              }
              // The command row is centred on x 180 with 60 pixels between entries. For example,
              // three entries give x 120, 180 and 240.
              int x = 180 - (count - 1) * 60 / 2;
              int selectedX = x;
              if (commandPanels != null) {
                for (int i = 0; i < 3; i++) {
                  if (commandPanels[i] != null) {
                    commandPanels[i].setPosition(x, 90);
                    commandPanels[i].draw();
                    // selectedX keeps the position of the chosen command so the gauge is drawn
                    // over it. It stays at the first x if no panel matches.
                    if (i == selectedCommand) {
                      selectedX = x;
                    }
                    x += 60;
                  }
                }
              }
              if (commandPhase == 1 || commandPhase == 2) {
                // The gauge shrinks from 96 to 24 as the timer reaches the limit. For example, at
                // half time it is 96 - 36 = 60, drawn with radius 30. commandTimeLimit must be
                // nonzero.
                int size = 96 + -72 * commandTimer / commandTimeLimit;
                // The colour is blended by the elapsed fraction, passed as a percentage from 0 to
                // 100.
                int color = blendColor(-1153948, 16711680, commandTimer * 100 / commandTimeLimit);
                GameCanvas.drawGauge(GameCanvas.graphics, selectedX - 1, 89, size / 2, color);
              }
            }
            if (!hasEvent() && !isCommandActive()) {
              drawHud();
            }
            if (hasEvent()) {
              // scene transition bars
              GameCanvas.graphics.setColor(0);
              if (transitionType == 0) {
                switch (transitionStyle) {
                  case 1: {
                    // Style 1 shrinks the top and bottom bars from transitionBarHeight to 0 over
                    // the duration, and style 2 grows them back. transitionDuration divides every
                    // style, so it must not be 0.
                    int bar = (transitionDuration - transitionTime) * transitionBarHeight / transitionDuration;
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 2: {
                    int bar = transitionTime * transitionBarHeight / transitionDuration;
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 3: {
                    // Styles 3 and 4 cover up to 240 pixels from each edge but never leave less
                    // than transitionBarHeight.
                    int bar = transitionTime * 240 / transitionDuration;
                    if (bar < transitionBarHeight) {
                      bar = transitionBarHeight;
                    }
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 4: {
                    int bar = (transitionDuration - transitionTime) * 240 / transitionDuration;
                    if (bar < transitionBarHeight) {
                      bar = transitionBarHeight;
                    }
                    GameCanvas.graphics.fillRect(0, 0, 360, bar);
                    GameCanvas.graphics.fillRect(0, 340 - bar, 360, bar);
                    break;
                  }
                  case 5: {
                    // Styles 5 and 6 close or open from the sides instead, each bar reaching up to
                    // 270 pixels.
                    int bar = transitionTime * 270 / transitionDuration;
                    GameCanvas.graphics.fillRect(0, 0, bar, 340);
                    GameCanvas.graphics.fillRect(360 - bar, 0, bar, 340);
                    break;
                  }
                  case 6: {
                    int bar = (transitionDuration - transitionTime) * 270 / transitionDuration;
                    GameCanvas.graphics.fillRect(0, 0, bar, 340);
                    GameCanvas.graphics.fillRect(360 - bar, 0, bar, 340);
                    break;
                  }
                  default:
                    break;
                }
              } else if (transitionType == 1) {
                // Once the transition has finished (type 1), the bars are held at their final
                // size, or the whole screen stays black for styles 4 and 6.
                switch (transitionStyle) {
                  case 1:
                  case 3:
                  case 5:
                    GameCanvas.graphics.fillRect(0, 0, 360, transitionBarHeight);
                    GameCanvas.graphics.fillRect(0, 320 - transitionBarHeight, 360, transitionBarHeight);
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
          setPendingMove(1, 2, false);
          categoryCursor = 0;
          selectedCategory = -1;
          (shopPanel = new Panel()).setSprite(sprites[14]);
          needsRedraw = true;
          menuOpen = true;
        } else if (phase == 1) {
          checkCheatCodes();
          updateQueue();
          if (!isDialogActive()) {
            if (selectedCategory == -1) {
              int key = GameCanvas.getKey();
              if (key == 19) {
                setMode(6);
                setPendingMove(-1, -1, false);
              } else if (key == 18 || key == 11 || key == 5) {
                selectedCategory = categoryCursor;
                itemIndex = 0;
                (cursorPanel = new Panel()).setSprite(sprites[2]);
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
                  itemIndex = 0;
                  selectedCategory = -1;
                  setPendingMove(1, 2, false);
                  itemData = null;
                  itemCount = 0;
                  itemDescription = null;
                  needsRedraw = true;
                } else if (key == 18 || key == 11 || key == 5) {
                  // A purchase can only be confirmed for an item that is neither locked nor owned.
                  // Other items just trigger a redraw.
                  if (!itemLocked && !itemOwned) {
                    confirmState = 0;
                    confirmCursor = 0;
                    setPendingMove(1, -1, false);
                    GameCanvas.clearKeys();
                  }
                  needsRedraw = true;
                } else if (key == 10 || key == 3) {
                  // The item index wraps at both ends of 0..itemCount-1.
                  itemIndex = itemIndex - 1 < 0 ? itemCount - 1 : itemIndex - 1;
                  updateItemDescription();
                } else if (key == 12 || key == 4) {
                  itemIndex = itemIndex + 1 > itemCount - 1 ? 0 : itemIndex + 1;
                  updateItemDescription();
                }
              } else if (key == 18 || key == 11 || key == 5) {
                // Confirm cursor 1 is the buy option; any other option cancels.
                if (confirmCursor == 1) {
                  boolean insufficient = false;
                  int price = itemData[4];
                  int type = itemData[0];
                  // In category 4, type 15 items skip the purchase entirely, with no charge and no
                  // message.
                  if (selectedCategory != 4 || type != 15) {
                    // The balance in saveData[8] is never allowed to go below zero. A price above
                    // the balance only marks the purchase as failed.
                    if (saveData[8] - price < 0) {
                      insufficient = true;
                    } else {
                      switch (selectedCategory) {
                        case 0:
                          saveData[8] -= price;
                          saveData[2] = type;
                          // A -1 in saveData[3] means none, shown as text 159. Buying a category 0
                          // item refreshes the slot only when it already holds a value.
                          if (saveData[3] != -1) {
                            saveData[3] = getRowCCell(type, 7);
                          }
                          break;
                        case 1:
                          saveData[8] -= price;
                          saveData[6] = itemData[0];
                          break;
                        case 2:
                          saveData[8] -= price;
                          saveData[1] = itemData[3];
                          break;
                        case 3:
                          if (type == 10) {
                            saveData[9] = itemData[3];
                          } else if (type == 11) {
                            saveData[10] = itemData[3];
                          } else if (type == 12) {
                            saveData[3] = itemData[3];
                          } else if (type == 13) {
                            saveData[5] = itemData[3];
                          } else if (type == 14) {
                            saveData[11] = itemData[3];
                          }
                          saveData[8] -= price;
                          break;
                        case 4:
                          // Only type 16 items in category 4 are charged; they unlock the special
                          // option.
                          if (type == 16) {
                            specialUnlocked = true;
                            saveData[8] -= price;
                          }
                          break;
                        default:
                          break;
                      }
                    }
                    if (insufficient) {
                      purchaseFailed = true;
                      enqueueDialog(138, -1, -1, -1);
                      setPendingMove(12, 2, false);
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
                  setPendingMove(12, 2, false);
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
          if (needsRedraw || isDialogActive() || hasText()) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 340);
            if (sprites[1] != null) {
              sprites[1].drawFrame(GameCanvas.graphics, 1, 60, 0, 0, 0, 0);
            }
          }
          if (needsRedraw && selectedCategory == -1) {
            sprites[5].setColor(11);
            sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(66), 180, 20, 3, true);
            for (int i = 0; i < 4; i++) {
              sprites[5].setColor(7);
              if (i == categoryCursor) {
                sprites[5].setColor(6);
              }
              sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(i + 132), 180, 120 + i * 20, 3, true);
            }
          }
          if (!isDialogActive() && selectedCategory != -1) {
            if (confirmState == -1) {
              if (itemData == null) {
                sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(27), 180, 160, 3, true);
              } else {
                GameCanvas.setClip(GameCanvas.graphics, 0, 100, 360, 60);
                GameCanvas.setAlphaColor(0xc0000000);
                GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 100, 360, 59);
                GameCanvas.graphics.setColor(-1);
                GameCanvas.drawRect(0, 100, 360, 0);
                GameCanvas.drawRect(0, 159, 360, 0);
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 340);
                if (shopPanel != null) {
                  shopPanel.draw();
                }
                if (!itemOwned || !itemLocked) {
                  if (itemOwned) {
                    sprites[14].drawAnimationFrame(GameCanvas.graphics, 43, 0, 180, 115, 0, 0, 0);
                  } else if (itemLocked) {
                    sprites[14].drawAnimationFrame(GameCanvas.graphics, 45, 0, 180, 115, 0, 0, 0);
                  } else {
                    sprites[14].drawAnimationFrame(GameCanvas.graphics, 44, 0, 180, 115, 0, 0, 0);
                  }
                }
                if (needsRedraw) {
                  sprites[5].setColor(11);
                  sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(132 + selectedCategory), 180, 30, 33, true);
                  sprites[5].setColor(7);
                  if (selectedCategory != 4) {
                    String s;
                    // The labelled block lets cases that build their own text leave early and skip
                    // the default line, which joins text 141 with a looked-up text id.
                    statText: {
                      if (saveData[0] == 0) {
                        s = wrapWithMarkers(GameCanvas.getText(152), 6, 7);
                      } else {
                        int textId = 0;
                        switch (selectedCategory) {
                          case 0:
                            textId = getRowCCell(saveData[2], 1);
                            break;
                          case 1:
                            textId = getRowDCell(saveData[6], 1);
                            break;
                          case 2:
                            s = new StringBuffer().append(GameCanvas.getText(141)).append(saveData[1]).toString();
                            break statText;
                          case 3: {
                            int type = itemData[0];
                            if (type == 10) {
                              s = new StringBuffer().append(GameCanvas.getText(154)).append(saveData[9]).toString();
                              break statText;
                            }
                            if (type == 11) {
                              s = new StringBuffer().append(GameCanvas.getText(156)).append(saveData[10]).toString();
                              break statText;
                            }
                            if (type == 12) {
                              s = new StringBuffer().append(GameCanvas.getText(155))
                                  .append(saveData[3] == -1 ? GameCanvas.getText(159)
                                      : new StringBuffer().append("").append(saveData[3]).toString())
                                  .toString();
                              break statText;
                            }
                            if (type == 13) {
                              s = new StringBuffer().append(GameCanvas.getText(157))
                                  .append(saveData[5] == -1 ? GameCanvas.getText(159)
                                      : new StringBuffer().append("").append(saveData[5]).toString())
                                  .toString();
                              break statText;
                            }
                            if (type == 14) {
                              s = new StringBuffer().append(GameCanvas.getText(158)).append(saveData[11]).toString();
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
                    sprites[5].drawString(GameCanvas.graphics, s, 20, 68, 36, true);
                  }
                  sprites[5].drawString(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getText(142)).append(saveData[8]).toString(), 20, 72, 20, true);
                  short[] lines = sprites[5].wrapText(itemDescription.toString(), 340);
                  // The wrapped description is positioned so its text ends at y 240.
                  int textY = 240 - sprites[5].getTextHeight();
                  sprites[5].drawWrapped(GameCanvas.graphics, itemDescription.toString(), lines, 20, textY, 0, -1, 6, -1);
                }
                // The item counter is shown 1-based, for example "3/7".
                sprites[5].drawString(GameCanvas.graphics, new StringBuffer().append(itemIndex + 1).append("/").append(itemCount).toString(), 180, 158, 33, true);
                cursorPanel.draw();
              }
            } else if (needsRedraw) {
              drawFrame(0, 80, 360, 160);
              GameCanvas.setClip(GameCanvas.graphics, 0, 0, 360, 340);
              sprites[5].setColor(7);
              sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(27), 180, 83, 17, true);
              // confirmLastOption + 1 options are drawn from the bottom up, 20 pixels apart. The
              // last option uses text 6 and the rest use text 7.
              for (int i = 0; i <= confirmLastOption; i++) {
                sprites[5].setColor(7);
                int textId = i == confirmLastOption ? 6 : 7;
                if (i == confirmCursor) {
                  sprites[5].setColor(6);
                }
                sprites[5].drawString(GameCanvas.graphics, GameCanvas.getText(textId), 180, 209 - i * 20, 33, true);
              }
            }
          }
          if (needsRedraw || isDialogActive() || hasText()) {
            drawText();
            drawQueued(false);
          }
        } else if (phase == 3) {
          categoryCursor = 0;
          selectedCategory = -1;
          savedItem = -1;
          savedCategory = -1;
          shopPanel = null;
          cursorPanel = null;
          needsRedraw = true;
        }
        break;
      case 6:
        if (phase == 0) {
          loadingType = 5;
          needsRedraw = true;
          menuOpen = true;
          sprites[5].setLineSpacing(80);
        }
        if (phase == 3) {
          needsRedraw = true;
        }
        if (phase == 1) {
          frameDelta = GameCanvas.elapsedTime;
          checkCheatCodes();
          updateEvent();
          updateText();
          updateQueue();
          if (!isDialogActive()) {
            Actor.updateAnimations(1);
            Actor.updatePositions(1);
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
            resetClip();
            GameCanvas.setAlphaColor(0x7f000000);
            GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 360, 320);
          }
          Actor.drawMenu();
          drawText();
          drawQueued(false);
        }
        break;
      default:
        new StringBuffer().append("State [").append(state).append("] is undefined.");
        break;
    }
  }
}
