import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {

	private static final int ACTION_INIT = 0;

	private static final int ACTION_UPDATE = 1;

	private static final int ACTION_PAINT = 2;

	private static final int ACTION_EXIT = 3;

	public static final int STATE_TITLE = 1;

	public static final int STATE_GAME = 4;

	public static final int STATE_OPTIONS = 5;

	public static final int STATE_SAVE_MENU = 6;

	private static int currentState;

	private static int pendingScreenState;

	private static boolean dirty;

	private static boolean initPending;

	public static int counter;

	public static int counter2;

	private static int lastKey = -1;

	public static boolean debugOverlay;

	private static StringBuffer logBuffer;

	public static int selectedItem;

	private static int menuTop;

	public static int cursorIndex;

	private static boolean waitingInput;

	public static int gameFrame = 0;

	private static boolean bonusGranted = false;

	private static byte[] saveBuffer = null;

	private static int restoredCount = 0;

	private static int stateCounter = 0;

	private static int[] stateStack;

	private static int lastSelected = -1;

	private static int bottomMessageId = -1;

	private static boolean menuOpen = false;

	private static int[] eventStack;

	private static int[] eventArgs;

	private static int eventCount;

	private static boolean eventRunning;

	public static int musicVolume;

	private static int[] layerFlags = new int[12];

	private static Image background;

	private static boolean backgroundLoaded;

	private static Player currentPlayer;

	private static int keyState = -1;

	private static int keyTimer = 0;

	private static int lastEvent = -1;

	private static int focusIndex = -1;

	private static boolean actionReady;

	private static int actionDelay;

	private static boolean showHud = true;

	private static boolean resumeFlag = false;

	private static byte[][] collisionMap;

	private static int dropCount = 0;

	public static int menuSelection = -1;

	private static int[] bufferA = null;

	private static int[] bufferB = null;

	private static int[] bufferC = null;

	private static int[] bufferD = null;

	private static int bonusCount = 0;

	private static int chainCount = 0;

	private static int comboCount = 0;

	private static int lifeCount = 0;

	private static int hitCount = 0;

	private static int animFrame2 = 0;

	private static int animTimer = 0;

	private static Panel menuPanel;

	private static Panel infoPanel2;

	private static int[] scoreTable;

	private static int currentTrack = -1;

	private static boolean[] slotFlags;

	static boolean isOverlayActive = false;

	private static boolean cmdIdle = false;

	static boolean showEventHint = false;

	private static Actor[] objectSlots = new Actor[10];

	private static boolean eventLocked = false;

	private static Actor playerObject = null;

	private static byte[] stageData;

	private static int savedEvent;

	public static int levelId = 0;

	private static int[][] rowTableA;

	private static int[][] rowTableB;

	private static int[][] rowTableC;

	private static int[][] rowTableD;

	public static int[] layerOrder;

	private static int[] commandQueue = new int[160];

	private static int commandCount = 0;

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

	private static boolean inputLocked;

	public static FloatText[] spriteSet;

	public static PlayerCharacter gameState;

	private static int fpsFrames;

	private static int fpsValue;

	private static long fpsTimestamp;

	public static int frameDelta;

	static final int[] palette;

	/**
	 * Restores the saved stage state from stageData.
	 */
	public static void restoreSavedGame() {
		// Returns at once when no saved data is loaded, leaving the current stage untouched.
		if (stageData == null) {
			return;
		}
		beginRead(stageData, 0);
		short actorCount = readShort();
		levelId = readShort();
		// The header holds seven shorts for layerOrder; the sixth slot is read and dropped, so
		// layerOrder[5] keeps its in-memory value.
		for (int i = 0; i < 7; i++) {
			if (i == 5) {
				readShort();
			} else {
				layerOrder[i] = readShort();
			}
		}
		// layerOrder[5] rises by one on each restore and is held at 32767, the largest value a
		// short can carry when it is written back.
		layerOrder[5]++;
		if (layerOrder[5] > 32767) {
			layerOrder[5] = 32767;
		}
		readShort();
		// Runs while restoredCount is below the actor count read from the header.
		while (restoredCount < actorCount) {
			// Each actor record is read field by field in a fixed order, so this sequence must
			// match the layout used when the record was written.
			byte type = readByte();
			short kind = readShort();
			short x = readShort();
			short y = readShort();
			short direction = readShort();
			short count = readShort();
			int data = readInt();
			short animation = readShort();
			readShort();
			byte paramCount = readByte();
			int[] params;
			// A zero or negative parameter count leaves params null rather than an empty array.
			if (paramCount > 0) {
				params = new int[paramCount];
				readInts(params, 0, paramCount);
			} else {
				params = null;
			}
			Actor actor = Actor.create(kind);
			if (actor != null) {
				actor.setPosition(x, y);
				actor.setDirection(direction);
				actor.count = count;
				actor.data = data;
				if (actor.animation != null && animation >= 0) {
					actor.setAnimation(animation, -1);
				}
				actor.params = params;
				// init() runs after position, direction, count, data, animation and params are
				// set, so it can rely on all of them.
				actor.init();
				// Type 12 records carry two extra ints (target id, then link id) after the common
				// fields, read only once the actor exists.
				if (type == 12) {
					LinkActor link = (LinkActor) actor;
					link.targetId = readInt();
					link.linkId = readInt();
				}
			}
		}
		// drop the actors flagged for removal
		Actor actor = Actor.lists[0];
		while (actor != null) {
			Actor current = actor;
			// Step to the next actor before removing the current one so removal cannot break the
			// walk through the list.
			actor = actor.next;
			if (current.hasFlag(512)) {
				current.remove();
			}
		}
		for (int i = 0; i < collisionMap.length; i++) {
			for (int j = 0; j < collisionMap[i].length; j++) {
				// 140 is 0x8c; tiles having those flags get exactly those bits cleared and keep
				// every other bit.
				if (hasTileFlags(i, j, 140)) {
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
		endRead();
		// focusObject and activeObjects are cleared last, after the saved event has already run.
		focusObject = null;
		activeObjects = null;
	}

	/**
	 * A negative row yields null; the cell getters below turn that into -1.
	 */
	public static int[] getRowA(int row_num) {
		if (row_num < 0) {
			return null;
		}
		return rowTableA[row_num];
	}

	public static int[] getRowB(int row_num) {
		if (row_num < 0) {
			return null;
		}
		return rowTableC[row_num];
	}

	private static int[] getRowC(int row_num) {
		if (row_num < 0) {
			return null;
		}
		return rowTableD[row_num];
	}

	/**
	 * Returns -1 for a negative row; an index past the row length throws.
	 */
	public static int getRowACell(int row_num, int i) {
		int[] sp = getRowA(row_num);
		if (sp == null) {
			return -1;
		}
		return sp[i];
	}

	public static int getRowBCell(int row_num, int i) {
		int[] sp;
		if (row_num < 0) {
			sp = null;
		} else {
			sp = rowTableB[row_num];
		}
		if (sp == null) {
			return -1;
		}
		return sp[i];
	}

	public static int getRowCCell(int row_num, int i) {
		int[] sp = getRowB(row_num);
		if (sp == null) {
			return -1;
		}
		return sp[i];
	}

	public static int getRowDCell(int row_num, int i) {
		int[] sp = getRowC(row_num);
		if (sp == null) {
			return -1;
		}
		return sp[i];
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

	public static void resetCommands2() {
		commandCount = 0;
	}

	/**
	 * Each command takes four ints, so the 160-int queue holds 40 commands before resetCommands2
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
		int key_code = GameCanvas.getKeyCode();

		if (currentState == STATE_SAVE_MENU && key_code == keySeqA[seqPosA]) {
			if (++seqPosA == keySeqA.length) {
				seqPosA = 0;
				// musicVolume is 1 while the option cursor moves and the text shows, then becomes
				// 5 before settings are saved.
				musicVolume = 1;
				Input.setCursor(Input.findItem(Input.optionItem), -1);
				String load = GameCanvas.getText(75);
				showText(load, 3000, null, -1);
				musicVolume = 5;
				saveSettings();
				return true;
			}
		} else if (key_code != -1) {
			seqPosA = 0;
		}

		if (currentState == STATE_GAME && key_code == keySeqB[seqPosB]) {
			if (++seqPosB == keySeqB.length) {
				seqPosB = 0;
				isPlaying = !isPlaying;
				return true;
			}
		} else if (key_code != -1) {
			seqPosB = 0;
		}

		if (currentState == STATE_GAME && key_code == keySeqC[seqPosC]) {
			if (++seqPosC == keySeqC.length) {
				seqPosC = 0;
				vibrateOn = !vibrateOn;
				return true;
			}
		} else if (key_code != -1) {
			seqPosC = 0;
		}

		if (currentState == STATE_OPTIONS && key_code == keySeqG[seqPosG]) {
			new StringBuffer().append(key_code).append(" ssss");
			if (++seqPosG == keySeqG.length) {
				seqPosG = 0;
				layerFlags[8] = 99999999;
				return true;
			}
		} else if (key_code != -1) {
			seqPosG = 0;
		}

		// Unlike the other sequences, this one works in every state.
		if (key_code == keySeqD[seqPosD]) {
			if (++seqPosD == keySeqD.length) {
				seqPosD = 0;
				showFps = !showFps;
				return true;
			}
		} else if (key_code != -1) {
			seqPosD = 0;
		}

		if (currentState == STATE_GAME && key_code == keySeqE[seqPosE]) {
			if (++seqPosE == keySeqE.length) {
				seqPosE = 0;
				applyResultScore(102);
				return true;
			}
		} else if (key_code != -1) {
			seqPosE = 0;
		}

		if (currentState == STATE_GAME && key_code == keySeqF[seqPosF]) {
			if (++seqPosF == keySeqF.length) {
				seqPosF = 0;
				isLoading = !isLoading;
				applyResultScore(102);
				return true;
			}
		} else if (key_code != -1) {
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
					activeObjects[i].count += frameDelta;
				} else {
					activeObjects[i].count++;
				}
				new StringBuffer().append("\ufffd\u047e\ufffd\ufffd\u057c\ufffd\ufffd\ufffd\ufffd\u0363\ufffd")
						.append(eventId).append("\ufffd\u0136\ufffd\ufffd\ufffd\ufffd\ufffd").append(activeObjects[i].count)
						.append("\ufffd\ufffd\ufffd\ufffd\ufffd\u0739\ufffd").append(activeObjects[i].params[1])
						.append("\ufffd\ufffd");
			}
		}
	}

	/**
	 * Keeps op's box inside the focus object's area, using half the box size as margin. For
	 * example, a box 20 wide gives 10, so x is kept at least sx + 10. Does nothing without a focus
	 * object.
	 */
	static void clampToBounds(Actor op) {
		if (!hasFocusObject()) {
			return;
		}
		int sx = GameCanvas.toPixel(focusObject.posX);
		int sy = GameCanvas.toPixel(focusObject.posY);
		int ex = sx + focusObject.area[2];
		int ey = sy + focusObject.area[3];
		int x = op.getX();
		int y = op.getY();
		int lx = op.box[2] >> 1;
		int ly = op.box[3] >> 1;
		if (x - lx <= sx) {
			x = sx + lx;
		} else if (x + lx >= ex) {
			x = ex - lx;
		}
		if (y - ly <= sy) {
			y = sy + ly;
		} else if (y + ly >= ey) {
			y = ey - ly;
		}
		op.setPosition(x, y);
	}

	static boolean hasFocusObject() {
		if (focusObject != null) {
			return true;
		}
		return false;
	}

	private static void applyPanelAlpha(Panel panel) {
		if (!isOverlayActive) {
			// Without the overlay, panels advance at 10/16 speed; a frameDelta of 16 becomes 10.
			panel.update(frameDelta * 10 / 16);
			return;
		}
		panel.update(frameDelta);
	}

	GameScreen(Object o1, Object o2) {
		super(o1, o2);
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
		counter2 = 0;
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
				if (hasEvent() && showEventHint) {
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(5),
							6, 318, Graphics.LEFT | Graphics.BASELINE, true);
				} else if (!menuOpen) {
					spriteSet[5].setStyle(7);
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(8),
							348, 334, Graphics.RIGHT | Graphics.BASELINE, true);
					spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(91),
							12, 334, Graphics.LEFT | Graphics.BASELINE, true);
				}
			} else if (spriteSet != null && spriteSet[5] != null) {
				spriteSet[5].setStyle(7);
				if (lastSelected != -1) {
					if (lastSelected == -2) {
						if (spriteSet[10] != null) {
							int h = spriteSet[10].getFrameHeight(0);
							spriteSet[10].drawFrame(GameCanvas.graphics, 0, 2, GameCanvas.height - h - 2, 0, 0, 0);
						} else {
							GameCanvas.graphics.setColor(0xffffff);
							GameCanvas.graphics.fillTriangle(2, GameCanvas.height - 10 + 1, 12, GameCanvas.height - 10 + 1,
									7, GameCanvas.height - 1);
						}
					} else {
						spriteSet[5].setStyle(1);
						spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(lastSelected), 6, GameCanvas.height - 6, Graphics.LEFT | Graphics.BASELINE, true);
					}
				}

				if (bottomMessageId != -1) {
					if (bottomMessageId == -2) {
						if (spriteSet[10] != null) {
							int w = spriteSet[10].getFrameWidth(0);
							int h = spriteSet[10].getFrameHeight(0);
							spriteSet[10].drawFrame(GameCanvas.graphics, 0, GameCanvas.width - w - 2, GameCanvas.height - h - 1, 0, 0, 0);
						} else {
							GameCanvas.graphics.setColor(0xffffff);
							GameCanvas.graphics.fillTriangle(GameCanvas.width - 10 - 2, GameCanvas.height - 10 + 1, GameCanvas.width - 2,
									GameCanvas.height - 10 + 1,
									GameCanvas.width - 5 - 2, GameCanvas.height - 1);
						}
					} else {
						spriteSet[5].setStyle(1);
						spriteSet[5].drawString(GameCanvas.graphics, GameCanvas.getText(bottomMessageId), GameCanvas.width - 6, GameCanvas.height - 6, Graphics.RIGHT | Graphics.BASELINE, true);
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
			long tmpTime = System.currentTimeMillis();

			// The rate updates about once per second. For example, 30 frames over 1200 ms gives
			// 1000 * 30 / 1200 = 25.
			if (tmpTime - fpsTimestamp > 1000L) {
				fpsValue = 1000 * fpsFrames / (int) (tmpTime - fpsTimestamp);
				fpsFrames = 0;
				fpsTimestamp = tmpTime;
			}
			if (spriteSet != null && spriteSet[5] != null) {
				GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height + 20);
				GameCanvas.graphics.setColor(0xff000000);
				GameCanvas.fillRect(GameCanvas.graphics, 0, 0, GameCanvas.width, 20);
				spriteSet[5].setStyle(1);
				spriteSet[5].drawString(GameCanvas.graphics, "" + fpsValue, 5, 5, Graphics.TOP | Graphics.LEFT, true);
				long total = Runtime.getRuntime().totalMemory() / 1024L;
				long free = Runtime.getRuntime().freeMemory() / 1024L;
				spriteSet[5].setStyle(1);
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
			counter2 = 0;
			handleStateEvent(ACTION_INIT);
		}
		handleStateEvent(ACTION_UPDATE);
		counter++;
		// counter counts frames; counter2 adds up frame time.
		counter2 += GameCanvas.frameTime;

		// Only update when the canvas isn't paused
		if (GameCanvas.paused || inputLocked) {
			return;
		}
		if (keyTimer > 0) {
			keyTimer--;
			if (keyTimer <= 0) {
				keyState = -1;
				keyTimer = 0;
			}
		}

		// wait until the current player is no longer running
		if (keyState >= 0 && (currentPlayer == null || currentPlayer.getState() != Player.STARTED)) {
			playTrack(1, keyState, false);
			keyState = -1;
			keyTimer = 0;
		}

		try {
			// The delayed action waits actionDelay frames and is skipped in a frame where a state
			// switch is pending.
			if (!dirty) {
				if (focusIndex >= 0) {
					if (actionDelay <= 0) {
						playTrack(0, focusIndex, actionReady);
						focusIndex = -1;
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
					setMode(STATE_SAVE_MENU);
					applyResultScore(101);
				} else {
					Pointer.bonusActive = false;
					Pointer.completed = false;
					Pointer.confirmPending = false;
					if (layerFlags[8] + Pointer.amount < -layerFlags[10]) {
						layerFlags[8] += Pointer.amount;
						saveSettings();
						setMode(STATE_SAVE_MENU);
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
			if (currentState == STATE_GAME && !menuOpen) {
				inputLocked = true;
				returnToMenu();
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
				if (!bonusGranted && musicVolume > 0) {
					bonusGranted = true;
					layerFlags[8] += 5000;
					saveSettings();
					enqueueDialog(59, -1, -1, -1);
				}
			}
			startEvent(entry, 0, false, false);
			return;
		}
		executeEvent(menuSelection);
		playTrack(0, 0, true);
	}

	static void resetSession() {
		PlayerCharacter.clearSprites();
		Actor.clear(0);
		Actor.total = 0;
		Actor.pool = new Actor[150];
		Actor.categories = new Actor[10];
		clearObjectSlots();
		clearState();
		playerObject = null;
		gameState = null;
		clearBuffer();
		resetCommands();
		clearDialog();
		clearPanels();
	}

	/**
	 * Unlike resetSession, this also drops the background, layers, events, buffers, score tables
	 * and panels.
	 */
	static void resetAll() {
		background = null;
		Input.reset();
		PlayerCharacter.clearSprites();
		Actor.releaseAll();
		clearObjectSlots();
		Actor.resetTypes();
		resetEvents();
		clearState();
		resetLayers();
		playerObject = null;
		gameState = null;
		clearBuffer();
		resetCommands();
		clearDialog();
		clearPanels();
		bufferA = null;
		bufferB = null;
		bufferC = null;
		bufferD = null;
		bonusCount = 0;
		chainCount = 0;
		comboCount = 0;
		scoreTable = null;
		lifeCount = 0;
		hitCount = 0;
		animFrame2 = 0;
		animTimer = 0;
		menuPanel = null;
		infoPanel2 = null;
	}

	static void releaseStageSprites() {
		spriteSet[6] = null;
		spriteSet[8] = null;
		spriteSet[9] = null;
		// Drops sprite slots 16 to 37 inclusive along with 6, 8 and 9.
		for (int i = 16; i <= 37; i++) {
			spriteSet[i] = null;
		}
	}

	static void setSoundFlags(boolean q) {
		boolean enabled = true;
		Panel.setChannel(0, enabled);
		Panel.setChannel(2, enabled);
		Panel.setChannel(3, enabled);
	}

	static void releaseTitleSprites() {
		Actor.releaseAll();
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

	static void storeIntArray(int[] menuInfo) {
		Input.menuInfo = menuInfo;
		int[] exp = new int[menuInfo.length];
		for (int i = 0; i < Input.menuInfo.length; i++) {
			exp[i] = i;
			if (Input.menuInfo[i] <= 0) {
				break;
			}
		}
	}

}
