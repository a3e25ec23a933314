import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
	public static int state;
	public static int subState;
	private static boolean errorAfterDialog = false;
	private static boolean loaded = false;
	private static int[] stageOrder = {1, 2, 3, 4, 5};
	public static boolean needReDraw;
	private static boolean initialized;
	public static int loadMode = 0;
	private static byte[] dataBuffer = null;
	private static int dataBufferIndex = 0;
	private static int musicTrack = -1;
	private static int pendingTrack = -1;
	private static int musicVolume = 80;
	private static int soundVolume = 80;
	private static int[] layerData;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileSize;
	public static int score;
	private static int[] gameStorage = new int[12];
	private static Player player;
	private static int playingTrack = -1;
	private static int loopCount = 0;
	private static int tempIndex = 0;
	private static int curEventDataIndex = 0;
	private static byte[][] events = null;
	public static int currentEvent = -1;
	private static int[] queue1 = null;
	private static int[] queue2 = null;
	private static int[] queue3 = null;
	private static int[] queue4 = null;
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
	private static int choiceEvent = -1;
	private static int choiceValue = -1;
	private static int choiceValue2 = -1;
	private static int choiceCounter = -1;
	private static int choiceSelected = 0;
	private static String outputText = null;
	private static int dl_textTimer = 0;
	private static Panel outputPanel = null;
	private static Panel[] squash;
	private static int[] gSpriteState_panels;
	private static int[] gSpriteCounter_panel;
	private static boolean[] gSpriteLastX;
	private static int activeEvent = -1;
	static int camX = 0;
	static int camY = 0;
	public static int[][] ownerEvents = null;
	private static int[][] eventIndex = null;
	private static int[] ownerActors = null;
	public static int eventCounter = 0;
	public static int selectedEntry = -1;
	private static boolean scriptMode;
	public static FloatText[] spriteSet;
	public static GameState gameState;
	public static int frameDelta;
	private static int[] maps;

	public static void clearEvents() {
		// temporary events are kept from slot 50 on
		for (int i = 50; i < 50 + tempIndex; i++) {
			events[i] = null;
		}

		tempIndex = 0;
		currentEvent = -1;
	}

	public static void storeEvent(int eventDataLength) {
		if (loadMode == 0) {
			if (tempIndex + 50 >= 250) {
				return;
			}

			events[tempIndex + 50] = new byte[eventDataLength + 1];

			// the copy starts one byte back so that it includes the event type byte
			System.arraycopy(dataBuffer, dataBufferIndex - 1, events[tempIndex + 50], 0, eventDataLength + 1);
			tempIndex++;
		} else {
			if (curEventDataIndex >= 50) {
				return;
			}
			events[curEventDataIndex] = new byte[eventDataLength + 1];
			System.arraycopy(dataBuffer, dataBufferIndex - 1, events[curEventDataIndex], 0, eventDataLength + 1);
			curEventDataIndex++;
		}

		skipBytes(eventDataLength);
	}

	private static void resetEvents() {
		events = null;
		tempIndex = 0;
		curEventDataIndex = 0;
		currentEvent = -1;
	}

	public static int findEvent(int id) {
		if (id >= 1000) {
			if (curEventDataIndex < 0) {
				return -1;
			}

			for (int i = 0; i < curEventDataIndex; i++) {
				if (events[i] != null && readShortAt(events[i], 1) == id) {
					return i;
				}
			}
		} else {
			if (tempIndex < 0) {
				return -1;
			}

			for (int i = 50; i < 50 + tempIndex; i++) {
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
				triggerAction(resolveId(readShortAt(events[index], 3)),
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
				int off = readShortAt(events[index], 3);

				if (selectedEntry == off) {
					selectedEntry = -1;
				}

				for (int i = off; i < eventCounter; i++) {
					ownerActors[i] = ownerActors[i + 1];
					ownerEvents[i] = ownerEvents[i + 1];
					eventIndex[i] = eventIndex[i + 1];
				}

				eventCounter--;

				ownerActors[off] = 0;
				ownerEvents[off] = null;
				eventIndex[off] = null;
				break;
			}

			case 66:
				executeEvent(findEvent(readShortAt(events[index], 3)));
				executeEvent(findEvent(readShortAt(events[index], 5)));
				executeEvent(findEvent(readShortAt(events[index], 7)));
				break;

			case 67: {
				Actor act = Actor.findById(readShortAt(events[index], 3));
				if (act != null) {
					act.activate();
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
					setMode(6);
				} else if (modeState == 0) {
					scriptMode = false;
					setMode(4);
					playTrack(1, 3, false);
				} else if (modeState == 2) {
					scriptMode = true;
					setMode(5);
				}
				break;
			}

			// start level or award points
			case 81: {
				int val = events[index][3];
				if (val > 100) {
					awardPoints(val);
				} else {
					startLevel(val);
				}
				break;
			}

			case 82:
				if (events[index][3] == 0) {
					// not enough in store: show the error dialog instead of transferring
					if (gameStorage[8] < -gameStorage[10]) {
						ErrorInfo.errorCode = "2";
						ErrorInfo.beenHereBefore = true;
						DialogScreen.setHaveChoice(JMIDlet.gameController, 1);
					} else {
						gameStorage[8] += gameStorage[10];
						saveSettings();
					}
					gameState.onDamaged();
				} else if (events[index][3] == 1) {
					setMode(4);
					restoreState();
					resumeGame();
				}
				break;

			case 83:
				activateSlot(events[index][3], events[index][4]);
				break;

			case 112:
				Camera.moveCameraTo(readShortAt(events[index], 3),
						readShortAt(events[index], 5),
						readShortAt(events[index], 7));
				break;

			default:
				new StringBuffer().append("Wrong event type to exec: ").append(eventType);
				break;
		}
	}

	public static int mapIndex(int index) {
		if (index < maps[0]) {
			return index;
		}

		if (maps.length > 1) {
			int offset = index;
			for (int i = 1; i < maps.length && (offset - maps[i - 1] - 1 >= 0); i++) {
				offset -= maps[i - 1] + 1;
			}

			return 224 + offset + 1;
		}
		return index;
	}

	private static void initQueues() {
		queue1 = new int[10];

		for (int i = 0; i < queue1.length; i++) {
			queue1[i] = -1;
		}

		queue2 = new int[10];
		queue3 = new int[10];
		queue4 = new int[10];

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

		queue1[queueEnd] = mapIndex(text);

		int i = callbackEvent;
		queue2[queueEnd] = i;
		queue3[queueEnd] = sprite;
		queue4[queueEnd] = hook;

		setLocked(false);
		queueEnd = (queueEnd + 1) % 10;
		if (!isBusy()) {
			queueDialogItem();
		}

		return oldQueueEnd;
	}

	private static void queueDialogItem() {
		if ((queueEnd == queueBegin && !isBusy()) || queue1 == null || queue1[queueBegin] < 0) {
			return;
		}

		queueStep = 1;
		// measure the box before it starts to open
		drawQueued(true);
		boxHeight = 0;
		boxWidth = boxTargetWidth;
	}

	public static boolean isBusy() {
		return queueStep != 0 && queue1 != null && queue1[queueBegin] >= 0;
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
		if (!forceOpen && (actor = Actor.findById(queue4[queueBegin])) != null) {
			if (actor.isBusy()) {
				actor.stop();
			}

			if (actor.hasBubble()) {
				actor.showBubble("...", 0, 0);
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
			String text = getText(queue1[queueBegin]);
			short[] lines_get = spriteSet[5].wrapText(text, 284);

			final short[] lines_gotten = new short[lines_get.length];
			System.arraycopy(lines_get, 0, lines_gotten, 0, lines_get.length);

			final int h_gottenLines = lines_gotten[0] * (spriteSet[5].getLineHeight() + spriteSet[5].getLineSpacing())
					- spriteSet[5].getLineSpacing();
			int h = 0;
			h += h_gottenLines + 10;

			// Choices
			String[] a_choiceStr = new String[choiceDialogs.length];
			short[][] a_choiceLines = new short[choiceDialogs.length][];
			int[] a_choiceLinesH = new int[choiceDialogs.length];

			for (int i = 0; i < choiceDialogs.length; ++i) {
				a_choiceStr[i] = getText(choiceDialogs[i]);

				final short[] getLines = spriteSet[5].wrapText(a_choiceStr[i], 274);
				a_choiceLines[i] = new short[getLines.length];
				System.arraycopy(getLines, 0, a_choiceLines[i], 0, getLines.length);

				a_choiceLinesH[i] = a_choiceLines[i][0] * (spriteSet[5].getLineHeight()
						+ spriteSet[5].getLineSpacing())
						- spriteSet[5].getLineSpacing();

				h += a_choiceLinesH[i] + 5;
			}
			h += 20;

			int choiceH = h;
			if (choiceH < 100) {
				choiceH = 100;
			}

			if (!forceOpen) {
				final int boxY = 190 - choiceH / 2;

				drawFrame(0, boxY, 360, choiceH);

				int y = boxY + 10;

				spriteSet[5].setStyle(1);
				spriteSet[5].drawLines(GameCanvas.graphics, text, lines_gotten, 70, y, 0,
						-1, 20, -1);

				y += h_gottenLines + 10;

				for (int i = 0; i < choiceDialogs.length; ++i) {
					int lineY = y + a_choiceLinesH[i] / 2;

					if (i == choiceSelected) {
						GameCanvas.graphics.setColor(0xffff00);

						final int arrLeft = 72;
						final int triangleRadius = 4;
						GameCanvas.graphics.fillTriangle(arrLeft, lineY - triangleRadius / 2,
								arrLeft, lineY + triangleRadius / 2,
								arrLeft + triangleRadius, lineY);

						spriteSet[5].setStyle(1);
					} else {
						spriteSet[5].setStyle(0);
					}

					spriteSet[5].drawLines(GameCanvas.graphics, a_choiceStr[i], a_choiceLines[i],
							80, lineY, 0, -1, 6, -1);

					y += a_choiceLinesH[i] + 5;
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
			String text = getText(queue1[queueBegin]);
			spriteSet[5].setStyle(1);
			final short[] lines_get = spriteSet[5].wrapText(text, 330);

			final int h_gottenTxt = lines_get[0] * (spriteSet[5].getLineHeight() + spriteSet[5].getLineSpacing())
					- spriteSet[5].getLineSpacing();
			int h = h_gottenTxt + 20;

			final int min_h = 86;
			if (h < min_h) {
				h = min_h;
			}

			if (!forceOpen) {
				int y = 215 - h / 2;

				GameCanvas.setFillColor(0x40000000);
				GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 360, 320);

				drawFrame(0, y, 360, h);

				spriteSet[5].setStyle(1);
				spriteSet[5].drawLines(GameCanvas.graphics, text, lines_get, 180,
						215, 0, -1, 3, -1);

				if (dialogBtns != null) {
					dialogBtns.setPosition(353, y + h - 5 + 4);
					dialogBtns.draw();
				}

				setClip(graphics, 0, 0, 360, 340);

				int btnId = mapSoftKey(queue3[queueBegin]);

				if (btnId >= 0) {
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
					int added_event_of_btn = choiceSelected;

					choiceDialogs = null;
					choiceSelected = -1;

					if (added_event_of_btn == choiceEvent) {
						if (choiceValue > 0) {
							if (isEventRunning()) {
								stopEvent(activeEvent);
							}

							executeEvent(findEvent(choiceValue));
						}
					} else if (choiceValue2 > 0) {
						if (isEventRunning()) {
							stopEvent(activeEvent);
						}

						executeEvent(findEvent(choiceValue2));
					}
				}

				setLocked(true);

				queueStep = 0;
				queue1[queueBegin] = -1;

				// event to run once the box has closed
				if (queue2[queueBegin] > 0) {
					executeEvent(queue2[queueBegin]);
				}

				queue2[queueBegin] = -1;
				queue3[queueBegin] = -1;
				queue4[queueBegin] = -1;
				boxTargetHeight = 0;
				boxTargetWidth = 0;
				boxHeight = 0;
				boxWidth = 0;

				queueBegin = (queueBegin + 1) % 10;
				queueDialogItem();

				needReDraw = true;
				if (errorAfterDialog) {
					errorAfterDialog = false;

					ErrorInfo.errorCode = "2";
					DialogScreen.setHaveChoice(JMIDlet.gameController, 1);
				}
				return;
			} else if (queueStep == 2) {
			if (dialogBtns != null) {
				dialogBtns.update(tickTime);
			}
			if (queuePanel != null) {
				queuePanel.update(tickTime);
			}
			if (hasChoice()) {
				final int n_btn = choiceDialogs.length;

				if (key(8) || key(1)) {
					choiceSelected = (choiceSelected - 1 + n_btn) % n_btn;
				} else if (key(14) || key(2)) {
					choiceSelected = (choiceSelected + 1) % n_btn;
				}
				if (key(5) || key(11)) {
					clearKeys();
					queueStep = 3;
				}
			} else
				if (key(5) || key(11)) {
					queueStep = 3;
					clearKeys();
				}
		} else {
			System.out.println(queueStep + "");
		}
	}

	private static boolean hasChoice() {
		if (choiceDialogs != null && choiceCounter == queueBegin) {
			return true;
		}
		return false;
	}

	public static int enqueueChoice(int selection_txt, int btnEvent, int event, int[] choice_selections_txt, int n_choice, int choice_A_event, int choice_B_event, int choice_C_event) {
		int cur = enqueueDialog(selection_txt, -1, btnEvent, event);
		if (cur < 0) {
			return -1;
		}

		if (choiceDialogs == null) {
			choiceDialogs = new int[n_choice];
		}

		for (int i = 0; i < n_choice; ++i) {
			choiceDialogs[i] = mapIndex(choice_selections_txt[i]);
		}

		choiceEvent = choice_A_event;
		choiceValue = choice_B_event;
		choiceValue2 = choice_C_event;
		choiceCounter = cur;
		choiceSelected = 0;

		return cur;
	}

	private static void clearText() {
		outputText = null;
		dl_textTimer = -1;
		outputPanel = null;
	}

	public static void showTextById(int txtId, int timer) {
		if (txtId >= 0) {
			// ids are relative to the text block starting at 225
			String str = getText(txtId + 225);

			showText(str, timer, null, -1);
		}
	}

	public static void showText(String text, int timer, FloatText textGroup, int textId) {
		if (text == null) {
			return;
		}

		outputText = text;
		dl_textTimer = timer;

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
		dl_textTimer = 0;
		outputPanel = null;
		needReDraw = true;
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

		spriteSet[5].setStyle(1);
		final short[] lines_get = spriteSet[5].wrapText(outputText, rightLim);

		final int yTxtStart = 77;
		final int txtPadding = 10;
		final int h = (spriteSet[5].getLineSpacing() + spriteSet[5].getLineHeight()) * lines_get[0];
		final int boxH = Math.max(h, offset) + txtPadding;

		setClip(graphics, 20, yTxtStart, 320, boxH);

		setFillColor(0x7f000000);
		fillRect(graphics, 20, yTxtStart, 319, boxH - 1);

		graphics.setColor(-1);
		drawRect(20, yTxtStart, 319, boxH - 1);

		spriteSet[5].drawLines(graphics, outputText, lines_get, centerX, yTxtStart + boxH / 2, 0,
				-1, align, -1);

		if (outputPanel != null) {
			int frame = outputPanel.getSprite().getFrame(outputPanel.getAnimation(), 0);
			int[] bounds = new int[4];
			outputPanel.getSprite().getFrameBounds(bounds, frame, 0, 0, 0);

			outputPanel.getSprite().paintFrame(graphics, frame, 44 - (bounds[2] + bounds[0]) / 2, 101 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
		}
		setClip(graphics, 0, 0, 360, 340);
	}

	private static void updateText() {
		if (!hasText()) {
			return;
		}

		dl_textTimer -= frameDelta;
		if (dl_textTimer <= 0) {
			clearDialog();
		}
	}

	private static void clearPanels() {
		squash = null;
		gSpriteState_panels = null;
		gSpriteCounter_panel = null;
		gSpriteLastX = null;
	}

	static void addPanel(int gSpriteId, int animation, int panelValue, int gxSprite_isMirror, boolean isMirror) {
		if (gSpriteId < 0 || animation < 0) return;

		// create empty array
		if (squash == null) {
			squash = new Panel[10];
			gSpriteState_panels = new int[10];
			gSpriteCounter_panel = new int[10];
			gSpriteLastX = new boolean[10];
		}

		int j = -1;

		// first empty slot
		for (int i = 0; i < 10; i++) {
			if (squash[i] == null) {
				j = i;
				break;
			}
		}

		if (j < 0) {
			return;
		}

		squash[j] = new Panel();
		squash[j].setSprite(spriteSet[gSpriteId]);
		squash[j].setAnimation(animation, -1);

		gSpriteState_panels[j] = panelValue;
		gSpriteCounter_panel[j] = gxSprite_isMirror;
		gSpriteLastX[j] = isMirror;

		final int jump = gSpriteLastX[j] ? 82 : 290;

		squash[j].setPosition(gSpriteCounter_panel[j] - cameraOffset(camX), jump);
	}

	private static void drawPanels() {
		if (squash == null) {
			return;
		}

		for (int i = 0; i < 10; i++) {
			if (squash[i] != null) {
				squash[i].draw();
			}
		}
	}
}
