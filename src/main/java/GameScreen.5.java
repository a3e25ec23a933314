import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
    
    private static boolean dirty, initPending;
    public static int counter, frameRate2;
    private static boolean cameraLocked = false;
    
    private static boolean failedCheck = false;
    
    public static int frameCount = 0;
    
    private static int streamOffset = 0;
    
	private static Image backBuffer;
	
	public static int musicVolume;
    private static Player currentPlayer;
    private static int currentSong = -1, currentTrack = -1;
  
	private static byte[][] mapData;
	
	private static int focusIndex = -1;
	private static int moveDir;
	private static int actionDelay;
	private static int menuCol;
	private static byte[][] mapRows = null;
	private static Panel activeAnim = null;
	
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
    static int[] opRepeat;
    static byte[] opType;
    static int[] opFlags;
    static int[] opLayer;
    static int[] opTime;
    static int[] opCounter;
    static int[] opState;
    private static int currentEvent = -1;
    static boolean isOverlayActive = false;
    private static boolean resumeFlag = false;
    static boolean busy = false;
    static Actor focusLayer = null;
    static boolean batchActive = false;
    private static int currentRegion = -1;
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
	public static int frameTicks = 0;
	private static int[][] rowTableD;
    public static int[] speedTable;
    public static FloatText[] spriteSet;
    public static PlayerCharacter gameState;
    public static int frameDelta;

	static void beginWait(int kind, int size, int duration) {
        currentRegion = 0;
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
        if (currentRegion == 0) return true;
        return false;
    }

    private static void resetWait() {
        currentRegion = -1;
        transitionProgress = 0;
        transitionKind = 0;
        transitionSize = 0;
        transitionMax = 1;
    }

    static void collectLayers() {
        for (int p = 0; p < 2; p++) {
            for (Actor pr = Actor.layerHeads[p]; pr != null; pr = pr.next) {
                addLayer(pr);
            }
        }
    }

    private static void addLayer(Actor l) {
        if (l == null || layerCount >= layers.length) return;
        layers[layerCount++] = l;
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
        opRepeat = null;
        opType = null;
        opFlags = null;
        opLayer = null;
        opTime = null;
        opCounter = null;
        opState = null;
        entryIds = null;
        entryLengths = null;
        currentEvent = -1;
        resetWait();
        focusLayer = null;
        batchActive = false;
    }

    /**
     * Parses the script header into entry tables, then walks every op once to record where it
     * starts and how many bytes it spans. Nothing is executed here. A null argument skips parsing
     * but still refills actors[] and resets the event state.
     */
    static void loadScript(byte[] data) {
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
            opRepeat = new int[opCount];
            opType = new byte[opCount];
            opFlags = new int[opCount];
            opLayer = new int[opCount];
            opTime = new int[opCount];
            opCounter = new int[opCount];
            opState = new int[opCount];
            for (int i = 0; i < opCount; i++) {
                // opStart points at the type byte. startEvent later seeks to opStart + 2 to land
                // just past the type and flags bytes.
                opStart[i] = (short) streamOffset;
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
                opLength[i] = (short) (streamOffset - opStart[i]);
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
        currentRegion = -1;
        transitionProgress = 0;
        busy = false;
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
        opCounter[idx] = 0;
        opState[idx] = 0;
        // -1 in opTime is what canFinish treats as "no pending time".
        opTime[idx] = -1;
        opRepeat[idx] = 0;
        if (opLayer[idx] >= 0 && layers[opLayer[idx]] != null) {
            layers[opLayer[idx]].setFlag(256, false);
            // Flag 512 marks layers that a type-3 op created, so only those are destroyed and
            // their slot cleared. Layers that were merely bound keep living and only lose flag
            // 256.
            if (layers[opLayer[idx]].hasFlag(512)) {
            	layers[opLayer[idx]].destroy();
                layers[opLayer[idx]] = null;
            }
        }
    }

    public static void openWebsite() {
        String url = "http://portal.example/cms/go/jpgd";
        try {
            ((MIDlet) JMIDlet.instance).platformRequest(url);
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
        busy = false;
        int off = entryOffset(currentEvent);
        if (off < 0) {
            return false;
        }
        // stopEvent left a wait pending through resetWait. The region is set to -1 again here so
        // the new event does not start in the waiting state.
        currentRegion = -1;
        if (!isOverlayActive) setPaused(false);
        for (int i = 0; i < entryLengths[currentEvent]; i++) {
            int k = off + i;
            if (k >= opCount || k <= -1) {
                continue;
            }
            resetOp(k);
            opDone[k] = true;
            setBuffer(bytecode, opStart[k] + 2);
            switch (opType[k]) {
                case 2: {
                    // bind to an existing layer by its id
                    short layerId = readShort();
                    int m = -1;
                    for (int j = 0; j < layerCount; j++) {
                        if (layers[j] != null && layers[j].id == layerId) {
                            m = j;
                            break;
                        }
                    }
                    opLayer[k] = m;
                    layers[opLayer[k]].setFlag(256, true);
                    break;
                }
                case 3: {
                    // create a new layer from one of the preset sprites
                    short actorIdx = readShort();
                    // The new layer will land at layerCount once addLayer appends it below, unless
                    // layers[] is already full.
                    opLayer[k] = layerCount;
                    int[] arrayOfIntLayer = { 0, 0, 0 };
                    if (actors[actorIdx] == spriteSet[20])
                        arrayOfIntLayer[2] = 999;
                    Actor pr = Actor.create(14, arrayOfIntLayer);
                    pr.setSprite(actors[actorIdx]);
                    pr.setFlag(512, true);
                    pr.setFlag(256, true);
                    pr.start();
                    addLayer(pr);
                    break;
                }
            }
            // Skips the sub-op count. opTime then holds the stream offset of the op's first
            // sub-op, which is not a time value.
            skipBytes(2);
            opTime[k] = streamOffset;
            if (resume) {
                // Bit 0x2 records whether this run was started as a resume.
                opFlags[k] |= 0x2;
            } else {
                opFlags[k] &= 0xFFFFFFFD;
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
                ScriptRunner.runActorScript(entryOp, currentEvent);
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
        // Pausing here happens only when no overlay is active. isOverlayActive is then forced to
        // true, so a second stop in a row does not pause again.
        if (!isOverlayActive) {
        	setPaused(true);
        }
        currentEvent = -1;
        attachTargetTimed(gameState, 500);
        isOverlayActive = true;
        resumeFlag = false;
        busy = false;
        resetWait();
    }

    /**
     * An entry is finished when every op is either unarmed, has opTime -1, or carries flag 0x4.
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
            if (!opDone[off + i] || opTime[off + i] == -1 || (opFlags[off + i] & 0x4) != 0) {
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
            if (currentRegion == 0) {
                transitionProgress -= frameDelta;
                if (transitionProgress <= 0)
                    currentRegion = 1;
            }
            return;
        }
        if (focusLayer != null) {
            if (focusLayer.pendingAction != null) return;
            focusLayer = null;
        }
        int idx = currentEvent;
        if (entryLengths.length > 0) {
            int j = entryOffset(idx);
            int k = j + entryLengths[idx];
            int i = j;
            do {
                if (i < k) {
                    // Ops with flag 0x4 run only if they also carry 0x8. A true result from
                    // runActorScript stops the scan, so later ops wait for the next frame.
                    if (opDone[i] && ((opFlags[i] & 0x4) == 0 || ((opFlags[i] & 0x8) != 0)) &&
                            ScriptRunner.runActorScript(i, idx)) {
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
    static void sendPointer(Actor actor, int x, int y) {
        if (actor != null) {
            if (actor.type == 11) {
            	Actor target = actor;
                notifyLayerChange(actor, target.anim.sprite, target.params[5], target.getX(), target.getY(), false, 1);
            }
            actor.setPosition(x, y);
            if (actor.type == 11) {
            	Actor target = actor;
                notifyLayerChange(actor, target.anim.sprite, target.params[5], target.getX(), target.getY(), false, 0);
            }
            if (actor.type == 12) {
            	actor.params[12] = x;
            	actor.params[13] = y;
            }
        }
    }

    static void routeClick(Actor actor, int x, int y) {
        if (actor != null) {
        	// y is forced to -1, so the later setAnimation calls always receive -1. The null check
        	// does not cover the type test below it.
        	y = -1; 
        	actor.anim.setAnimation(x, -1);
        }
        if (actor.type == 12) {
            ((Enemy) actor).setMode(Enemy.modeFor(x));
            ((Enemy) actor).anim.setAnimation(x + ((Enemy) actor).getOffset(), y);
        } else if (actor.type == 10)
            ((PlayerCharacter) actor).anim.setAnimation(x, y);
    }

    /**
     * Runs the event regardless of its command. It is blocked only for commands 63 and 64 while a
     * batch is fast-forwarding. Returns true only when the command byte is 62.
     */
    static boolean triggerEvent(int eventId) {
        int i = findEvent(eventId);
        if (i < 0) return false;
        byte[] evText = mapRows[i];
        int offset = 0;
        int cmdId = evText[offset] & 0xff;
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
     * time allowed per prompt in GameCanvas.frameTime units. p5 and p6 are the event ids fired on
     * state 3 and state 4.
     */
    public static void initCommands(int p1, int p2, int p3, int maxFrames, int p5, int p6, int comboId) {
        cmdArgs = new int[3];
        cmdArgs[0] = p1;
        cmdArgs[1] = p2;
        cmdArgs[2] = p3;
        cmdTimer = 0;
        cmdLimit = maxFrames;
        retryCmd = p5;
        fallbackCmd = p6;
        cmdState = 1;
        cmdSprites = new Panel[3];
        cmdIndex = 0;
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
            // Prompt codes 11 and 12 get no case above and so no sprite. A success on them would
            // then dereference a null cmdSprites entry.
            if (frameIdx >= 0) {
                cmdSprites[i] = new Panel();
                cmdSprites[i].setSprite(spriteSet[20]);
                cmdSprites[i].setAnimation(frameIdx, -1);
            }
            i++;
        	}
        }
        setPaused(false);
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
        if (gameState.isStunned()) {
            cmdState = 0;
            finishCommands();
            return;
        }
        if (cmdSprites != null) {
            for (int ci = 0; ci < 3; ci++) {
                if (cmdSprites[ci] != null) {
                    applyPanelAlpha(cmdSprites[ci]);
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
                    // cmdIndex starts at 0 even when cmdArgs[0] is 0. In that case no key matches,
                    // and the sequence can only time out.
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
                      	cmdSprites[cmdIndex].setAnimation(cmdSprites[cmdIndex].getAnimation() + 1, 1);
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
                        GameCanvas.resetKeys();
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
                if (cmdSprites != null &&
                        cmdSprites[cmdIndex] != null && cmdSprites[cmdIndex].isFinished()) {
                    cmdSprites = null;
                }
                if (cmdPhase == 0) {
                    cmdIdle = true;
                } else if (!cmdIdle && gameState != null) {
                    // The 3 == cmdState check makes this branch run only when all prompts were
                    // hit.
                    if (3 == cmdState)
                    {
                        setPaused(false);
                        gameState.partner = null;
                    }
                    cmdIdle = true;
                    setPaused(true);
                }
                if (cmdIdle && cmdSprites == null)
                    finishCommands();
            default:
                return;
        }
    }

    /**
     * Acts once per finished sequence and does nothing while cmdIdle is set. State 3 (all hit)
     * starts the event named by the "fail" parameters and state 4 (timed out) the "success" ones,
     * so the names are the reverse of what the states mean. The cmdIdle flag is set afterwards
     * either way.
     */
    public static boolean tryCommand(int failEventId, int failParam, int successEventId, int successParam) {
        boolean started = false;
        if (cmdIdle) {
            return false;
        }
        started = false;
        if (3 == cmdState) {
            started = startEvent(findEntryIndex(failEventId), failParam, false, false);
        } else if (4 == cmdState) {
            started = startEvent(findEntryIndex(successEventId), successParam, false, false);
        }
        cmdIdle = true;
        return started;
    }


}
