/*
 * Drives the data-driven side of the game from the static state held in GameScreen. runLoadStep is
 * called repeatedly and performs one numbered step of the loading phase chosen by
 * GameScreen.loadPhase. A step may open a resource archive, fill spriteSet slots, or hand archive
 * entries to loadScript and GameScreen.loadEvents, and archives opened in one step are often
 * closed in a later one, so the steps must run in order. loadScript walks a byte stream of typed
 * records, creating actors and controllers, filling lookup rows and finally choosing the start
 * event. runOpTrack replays one timed command track from GameScreen.bytecode and keeps its
 * progress between calls in the per-track arrays opReadPos, opElapsed, opStepX and opStepY, and
 * both readers borrow GameScreen's reader with setBuffer and hand it back with restoreBuffer.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Runs the loading steps, plays the timed per-actor script commands stored in
 * {@link GameScreen#bytecode} and parses level scripts into actors and events.
 */
final class ScriptRunner {

    /**
     * Performs one step of the current loading phase; loading is marked as
     * finished once the step counter reaches the phase's step count.
     */
    public static void runLoadStep() {
        try {
            // Phase 0 has work only in steps 1 to 3; step 0 and any later step fall to default and
            // just let the counter advance below.
            if (GameScreen.loadPhase == 0) {
                switch (GameScreen.loadStep) {
                    case 1:
                        Input.clearAll();
                        // F16 is opened only for this one sheet and closed again within the same
                        // step.
                        GameCanvas.openArchive("/F16.png");
                        GameScreen.spriteSet[0] = GameScreen.loadSprite(0, 1, true, true);
                        GameCanvas.closeArchive();
                        break;
                    case 2:
                        GameScreen.clearActors();
                        GameCanvas.openArchive("/F17.png");
                        // Entry 0 is parsed as a record stream by loadScript and entry 1 goes to
                        // loadEvents; both are read while F17 is still open, so the close has to
                        // stay after them.
                        loadScript(GameCanvas.readArchiveEntry(0));
                        GameScreen.loadEvents(GameCanvas.readArchiveEntry(1));
                        GameCanvas.closeArchive();
                        break;
                    case 3:
                        GameScreen.initResources();
                        GameCanvas.closeArchive();
                        GameCanvas.loadImage("/FMT.png", 0);
                        // Slot 5 is replaced with a fresh sheet from /jy.png set to the current
                        // spriteVariant, the same thing phase 4 step 6 does.
                        GameScreen.spriteSet[5] = new SpriteSheet();
                        GameScreen.spriteSet[5].load("/jy.png");
                        GameScreen.spriteSet[5].setVariant(GameScreen.spriteVariant);
                        GameScreen.finishLoading();
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.loadPhase == 3) {
                switch (GameScreen.loadStep) {
                    case 0:
                        // The stage is unloaded and the scene and camera reset before any new
                        // script is parsed, so the records loaded next land in a cleared scene
                        // with a reset camera.
                        GameScreen.unloadStage();
                        GameScreen.clearScene();
                        GameScreen.resetCamera();
                        // The scene archive opened here stays open into step 1, which reads the
                        // paired event entry and then closes it; step 1 relies on step 0 having
                        // run first.
                        GameCanvas.openArchive(GameScreen.sceneArchiveName());
                        // Each stage owns two entries in the scene archive, the script at 2*stage
                        // and the events at 2*stage+1; with m_stageIndex 2 the shift gives entry 4
                        // here and entry 5 in step 1.
                        loadScript(GameCanvas.readArchiveEntry(0 + (GameScreen.m_stageIndex << 1)));
                        break;
                    case 1:
                        GameScreen.prepareEvents();
                        // m_stageIndex is read again after step 0's loadScript, and type 1 and
                        // type 2 records in that script assign it, so the event entry follows the
                        // stage index the script declared.
                        GameScreen.loadEvents(GameCanvas.readArchiveEntry(1 + (GameScreen.m_stageIndex << 1)));
                        GameCanvas.closeArchive();
                        break;
                    case 2:
                        // The stage archive is opened and closed inside this one step, around
                        // loadStageSprites.
                        GameCanvas.openArchive(GameScreen.stageArchiveName());
                        GameScreen.loadStageSprites();
                        GameCanvas.closeArchive();
                        break;
                    case 3:
                        // The scene starts only after scripts, events and stage sprites are in
                        // place, and music channel 3 is then started with its loop flag set.
                        GameScreen.startScene();
                        GameScreen.playMusic(3, true);
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.loadPhase == 4) {
                // Phase 4 has no step 2, so that call only advances the counter; its work spans
                // steps 0 to 10.
                switch (GameScreen.loadStep) {
                    case 0:
                        // The menu is built here in a single step, whereas phase 2 spreads the
                        // same three calls over its steps 0 to 2.
                        GameScreen.initMenu();
                        GameScreen.initMenuItems();
                        GameScreen.openMenu(true);
                        break;
                    case 1:
                        GameCanvas.loadImages("/F1.png", 0, 1);
                        // The random generator is seeded from the current time, so randomRange
                        // results differ from run to run.
                        GameCanvas.seedRandom(System.currentTimeMillis());
                        break;
                    case 3:
                        GameCanvas.openArchive("/F2.png");
                        loadScript(GameCanvas.readArchiveEntry(0));
                        GameCanvas.closeArchive();
                        break;
                    case 4:
                        // The backdrop is sized to the full screen with 16 and 16 as its last two
                        // arguments, the same call phase 1 makes in its first step.
                        GameScreen.setupBackdrop(GameCanvas.screenWidth, GameCanvas.screenHeight, 16, 16);
                        GameScreen.initHud();
                        GameCanvas.openArchive("/F16.png");
                        // Slot 0 may already be filled by phase 0 step 1, which loads it with both
                        // flags true; only an empty slot is loaded here, and then with both flags
                        // false.
                        if (GameScreen.spriteSet[0] == null) {
                            GameScreen.spriteSet[0] = GameScreen.loadSprite(0, 1, false, false);
                        }
                        GameCanvas.closeArchive();
                        break;
                    case 5: {
                        GameCanvas.openArchive("/F18.png");
                        // Archive entry i fills slot i+1, so entries 0 to 3 become slots 1 to 4; a
                        // slot that already holds a sheet keeps it and its entry is not read.
                        int slot = 1;
                        int index = 0;
                        while (index < 4) {
                            if (GameScreen.spriteSet[slot] == null) {
                                GameScreen.spriteSet[slot] = GameScreen.loadSprite(index, 1, GameScreen.spriteHasFrames(slot), GameScreen.spriteHasImages(slot));
                            }
                            index++;
                            slot++;
                        }
                        GameCanvas.closeArchive();
                        break;
                    }
                    case 6:
                        // Unlike the neighbouring steps, slot 5 is replaced unconditionally with a
                        // new sheet from /jy.png, even when one is already there.
                        GameScreen.spriteSet[5] = new SpriteSheet();
                        GameScreen.spriteSet[5].load("/jy.png");
                        GameScreen.spriteSet[5].setVariant(GameScreen.spriteVariant);
                        break;
                    case 7: {
                        GameCanvas.openArchive("/F20.png");
                        // Entries 0 to 5 of F20 fill slots 10 to 15, and only slots that are empty
                        // and reported as needed by spriteNeeded are loaded; type 11 and type 50
                        // script records address these slots as 10 plus a byte.
                        int slot = 10;
                        int index = 0;
                        while (index < 6) {
                            if (GameScreen.spriteSet[slot] == null && GameScreen.spriteNeeded(slot)) {
                                GameScreen.spriteSet[slot] = GameScreen.loadSpriteSheet(index, 1, GameScreen.spriteHasFrames(slot), GameScreen.spriteHasImages(slot), false);
                            }
                            index++;
                            slot++;
                        }
                        GameCanvas.closeArchive();
                        break;
                    }
                    case 8:
                        GameScreen.clearActors();
                        // F19 is left open after its script entry so that step 9 can read entry 1
                        // from it and close it; the two steps depend on each other.
                        GameCanvas.openArchive("/F19.png");
                        loadScript(GameCanvas.readArchiveEntry(0));
                        break;
                    case 9:
                        GameScreen.prepareEvents();
                        GameScreen.loadEvents(GameCanvas.readArchiveEntry(1));
                        GameCanvas.closeArchive();
                        break;
                    case 10:
                        GameScreen.finishLoading();
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.loadPhase == 1) {
                switch (GameScreen.loadStep) {
                    case 0:
                        GameScreen.stopMusic();
                        GameScreen.stopEffect();
                        GameScreen.releaseMenu();
                        // System.gc only requests a collection; it is placed after music, effect
                        // and menu are released and before the images for the current m_map are
                        // loaded.
                        System.gc();
                        GameCanvas.loadImages("/FMT.png", 0, 1 + GameScreen.m_map);
                        GameScreen.clearActors();
                        GameScreen.resetCamera();
                        GameScreen.resetStage();
                        GameScreen.setupBackdrop(GameCanvas.screenWidth, GameCanvas.screenHeight, 16, 16);
                        GameScreen.initHud();
                        break;
                    case 1:
                        // F21 is opened in step 1, read in step 2 and closed in step 3, so these
                        // three steps only work in sequence.
                        GameCanvas.openArchive("/F21.png");
                        break;
                    case 2: {
                        // Archive entry i fills slot 16+i for i from 0 to 21, covering slots 16 to
                        // 37. Script records name sprites as 16 plus a byte, so a record byte of 3
                        // selects slot 19, loaded here from F21 entry 3 if it was empty and
                        // needed.
                        int slot = 16;
                        int index = 0;
                        while (index < 22) {
                            if (GameScreen.spriteSet[slot] == null && GameScreen.spriteNeeded(slot)) {
                                GameScreen.spriteSet[slot] = GameScreen.loadSpriteSheet(index, 1, GameScreen.spriteHasFrames(slot), GameScreen.spriteHasImages(slot), false);
                            }
                            index++;
                            slot++;
                        }
                        break;
                    }
                    case 3:
                        GameCanvas.closeArchive();
                        break;
                    case 4:
                        GameCanvas.openArchive("/F2.png");
                        // Entry 2+m_map of F2 is parsed first, for example entry 3 when m_map is
                        // 1; step 5 then reads entry 1 from the same archive, which is still open.
                        loadScript(GameCanvas.readArchiveEntry(2 + GameScreen.m_map));
                        break;
                    case 5: {
                        byte[] script = GameCanvas.readArchiveEntry(1);
                        // scriptPass is 1 only for the duration of this call and back to 0 before
                        // the archive closes, so entry 1 is the only script in this phase parsed
                        // with it raised.
                        GameScreen.scriptPass = 1;
                        loadScript(script);
                        GameScreen.scriptPass = 0;
                        GameCanvas.closeArchive();
                        break;
                    }
                    case 6:
                        // The scene archive spans steps 6 to 9: open here, script in step 7,
                        // events in step 8, close in step 9.
                        GameCanvas.openArchive(GameScreen.sceneArchiveName());
                        break;
                    case 7:
                        // m_stageIndex may already have been set by type 1 or type 2 records in
                        // the scripts parsed in steps 4 and 5; the script sits at 2*stage and the
                        // events at 2*stage+1.
                        loadScript(GameCanvas.readArchiveEntry(0 + (GameScreen.m_stageIndex << 1)));
                        break;
                    case 8:
                        GameScreen.prepareEvents();
                        // Step 7's loadScript can also change m_stageIndex, so the event entry
                        // uses the value left by that script.
                        GameScreen.loadEvents(GameCanvas.readArchiveEntry(1 + (GameScreen.m_stageIndex << 1)));
                        break;
                    case 9:
                        GameCanvas.closeArchive();
                        break;
                    case 10:
                        GameCanvas.openArchive("/F22.png");
                        break;
                    case 11:
                        // Each stage spans six entries of F22. Slot 6 takes entry 2+6*stage only
                        // when empty, while slots 8 and 9 are always reloaded from 4+6*stage and
                        // 6+6*stage; with stage 1 that is entries 8, 10 and 12.
                        if (GameScreen.spriteSet[6] == null) {
                            GameScreen.spriteSet[6] = GameScreen.loadSprite(2 + GameScreen.m_stageIndex * 6, 1, true, true);
                        }
                        GameScreen.spriteSet[8] = GameScreen.loadSprite(4 + GameScreen.m_stageIndex * 6, 1, true, true);
                        GameScreen.spriteSet[9] = GameScreen.loadSprite(6 + GameScreen.m_stageIndex * 6, 1, true, true);
                        break;
                    case 12:
                        GameCanvas.closeArchive();
                        break;
                    case 13:
                        // The stage archive spans steps 13 to 15, with loadStageSprites reading
                        // from it in step 14.
                        GameCanvas.openArchive(GameScreen.stageArchiveName());
                        break;
                    case 14:
                        GameScreen.loadStageSprites();
                        break;
                    case 15:
                        GameCanvas.closeArchive();
                        break;
                    case 16:
                        // The stage starts, with looping music on channel 3, only after every
                        // archive opened in this phase has been closed again.
                        GameScreen.startStage();
                        GameScreen.playMusic(3, true);
                        break;
                    default:
                        break;
                }
            } else if (GameScreen.loadPhase == 2) {
                switch (GameScreen.loadStep) {
                    // Phase 2 builds the menu over three calls, one per step, instead of the
                    // single step phase 4 uses.
                    case 0:
                        GameScreen.initMenu();
                        break;
                    case 1:
                        GameScreen.initMenuItems();
                        break;
                    case 2:
                        GameScreen.openMenu(true);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every call advances the step, including steps that do nothing and steps that threw, so
        // one failing step cannot stall loading. loadFinished becomes true once loadStep reaches
        // loadingSteps.
        if (!GameScreen.loadFinished && ++GameScreen.loadStep >= GameScreen.loadingSteps) {
            // Once loadFinished is true the short-circuit skips the increment, so later calls
            // rerun the switch with loadStep frozen at its last value.
            GameScreen.loadFinished = true;
        }
    }

    /**
     * Plays the script track at opIdx up to the current time. Each record is a delay in tenths
     * of a second (stored value times 100 gives ms), a command count, then that many commands. The
     * method runs every record whose delay has been reached and then interpolates camera or layer
     * motion toward the next one. It returns true only when a command reports that control has
     * passed to an event or command, and the rest of the record is then left unread.
     */
    static boolean runOpTrack(int opIdx, int entryIdx) {
        // dt starts as the time that passed this frame and is turned into the track's target
        // elapsed time a few lines below.
        int dt = GameScreen.frameDelta;
        // A negative opReadPos marks a finished track and a negative opLayer an unbound one. Either,
        // or an index out of range, makes the call a no-op that returns false.
        if (opIdx >= GameScreen.opCount || opIdx <= -1 || GameScreen.opReadPos[opIdx] <= -1 || GameScreen.opLayer[opIdx] <= -1) {
            return false;
        }

        // opElapsed holds the time already played on this track. Adding the frame delta gives the
        // elapsed time this call has to reach.
        dt = GameScreen.opElapsed[opIdx] + dt;
        // Declared outside the loop, so a command 46 value also carries into later records played
        // during the same call, not only its own record.
        short routeArg = -1;

        // Each pass plays at most one record. Example: opElapsed 1400 and a 120 ms frame give dt
        // 1520; a record at 1500 runs and sets opElapsed to 1500, and since 1520 is greater the
        // loop repeats; if the next record sits at 2000 and interpolation is off, the final else
        // sets opElapsed to 1520 and the loop ends.
        do {
            // The track shares bytecode with other tracks, so reading resumes at this track's
            // saved offset. restoreBuffer at the bottom of each pass must pair with this call.
            GameScreen.setBuffer(GameScreen.bytecode, GameScreen.opReadPos[opIdx]);
            int delayMs = GameScreen.readShort() * 100;

            if (dt >= delayMs) {
                // Delays are compared with the total time played, so each is an absolute point on
                // the track rather than a gap. opElapsed takes the record's delay, not dt, so in
                // the 1520 against 1500 case the leftover 20 ms is still owed to the next pass.
                GameScreen.opElapsed[opIdx] = delayMs;

                // The count byte says how many commands follow; each case must read exactly its
                // own argument bytes, or every later command in the record is misread.
                int count = GameScreen.readUnsignedByte();
                for (int i = 0; i < count; i++) {
                    int op = GameScreen.readUnsignedByte();
                    switch (op) {
                        case 11: {
                            short x = GameScreen.readShort();
                            short y = GameScreen.readShort();
                            // A negative coordinate keeps the camera's current value on that axis,
                            // so x=-1, y=80 moves the view only vertically.
                            GameScreen.setScaledPosition(x < 0 ? GameCanvas.fromFixed(GameScreen.camX) : (int)x, y < 0 ? GameCanvas.fromFixed(GameScreen.camY) : (int)y);
                            // null is passed to attachTarget after positioning, replacing any
                            // target attached earlier, such as the controlled player that
                            // loadScript hands to attachTarget.
                            GameScreen.attachTarget(null);
                            break;
                        }
                        case 12: {
                            short x = GameScreen.readShort();
                            short y = GameScreen.readShort();
                            // These coordinates name the view centre: half of 360 and of 320 is
                            // subtracted, so x=500, y=400 places the corner at 320, 240. A
                            // negative coordinate adds the half back first, so the current camera
                            // value on that axis comes out unchanged.
                            GameScreen.setScaledPosition((x < 0 ? GameCanvas.fromFixed(GameScreen.camX) + (360 / 2) : (int)x) - (360 / 2), (y < 0 ? GameCanvas.fromFixed(GameScreen.camY) + (320 / 2) : (int)y) - (320 / 2));
                            GameScreen.attachTarget(null);
                            break;
                        }
                        case 13: {
                            int layerIdx = GameScreen.readUnsignedByte();
                            // The two shorts after the layer byte are read only to keep the stream
                            // aligned.
                            GameScreen.readShort();
                            GameScreen.readShort();
                            // The layer byte is relative to the entry block selected by
                            // entryIdx, not to this track.
                            int baseIdx = GameScreen.entryOffset(entryIdx);
                            GameScreen.attachTargetTimed(GameScreen.layers[GameScreen.opLayer[baseIdx + layerIdx]], 500);
                            break;
                        }
                        case 21: {
                            short gx = GameScreen.readShort();
                            short gy = GameScreen.readShort();
                            // Shifting by 8 puts the pixel target in the same scale as the
                            // positions loadScript gives actors, so gx=100 becomes 25600; command
                            // 41 does the same with its own pair.
                            GameScreen.moveActorTo(GameScreen.layers[GameScreen.opLayer[opIdx]], gx << 8, gy << 8);
                            break;
                        }
                        case 22: {
                            short anim = GameScreen.readShort();
                            // Command 22 carries the animation as a short, command 42 as an
                            // unsigned byte; both pass routeArg, which stays -1 unless command 46
                            // came earlier in this call.
                            GameScreen.setActorAnimation(GameScreen.layers[GameScreen.opLayer[opIdx]], anim, routeArg);
                            break;
                        }
                        case 23: {
                            int flags = GameScreen.readInt();
                            // 8388608 is bit 23; only that bit of the four-byte value is tested,
                            // setting flag 64 on the layer, while command 24 clears the same flag
                            // on the same test. Commands 43 and 44 repeat this pair.
                            if ((flags & 8388608) != 0) {
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setFlag(64, true);
                                break;
                            }
                            break;
                        }
                        case 24: {
                            int flags = GameScreen.readInt();
                            if ((flags & 8388608) != 0) {
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setFlag(64, false);
                                break;
                            }
                            break;
                        }
                        case 25:
                            GameScreen.readShort();
                            // The short argument is consumed without use before the layer fires
                            // with true.
                            Actor.fireShot(GameScreen.layers[GameScreen.opLayer[opIdx]], true);
                            break;
                        case 26: {
                            short heightPx = GameScreen.readShort();
                            GameScreen.layers[GameScreen.opLayer[opIdx]].setPixelHeight(heightPx);
                            break;
                        }
                        case 27: {
                            short zOrder = GameScreen.readShort();
                            GameScreen.layers[GameScreen.opLayer[opIdx]].zOrder = zOrder;
                            break;
                        }
                        case 28: {
                            short textId = GameScreen.readShort();
                            short duration = GameScreen.readShort();
                            short labelX = GameScreen.readShort();
                            short labelY = GameScreen.readShort();
                            // All four shorts are read before the batch test, so a suppressed
                            // label still leaves the reader at the next command.
                            if (!GameScreen.batchActive) {
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setTimedLabel(GameScreen.mapIndex(textId), duration, labelX, labelY);
                                break;
                            }
                            break;
                        }
                        case 29: {
                            short startAnim = GameScreen.readShort();
                            byte animSpan = GameScreen.readByte();
                            short targetId = GameScreen.readShort();
                            // Chooses an animation from startAnim to startAnim+animSpan: the result
                            // is whatever randomRange returns for that range.
                            int anim = GameCanvas.randomRange(startAnim, startAnim + animSpan);
                            GameScreen.layers[GameScreen.opLayer[opIdx]].playAnimation(anim, 1);
                            Actor snapTarget = Input.findInput(targetId);
                            if (snapTarget != null) {
                                // The bounds arrays are used as left, top, right, bottom. The
                                // snapped point starts 10 pixels in from the target's left and
                                // top, and the free span removes the actor's own size plus 20,
                                // clamped at 0. Example: a target 200 wide and an actor 40 wide
                                // give freeW 140, so snapX is left+10+randomRange(0,140).
                                int[] targetBounds = snapTarget.getScreenBounds();
                                int[] selfBounds = GameScreen.layers[GameScreen.opLayer[opIdx]].getPartialBounds();
                                int freeW = (targetBounds[2] - targetBounds[0]) - (selfBounds[2] - selfBounds[0]) - 20;
                                if (freeW < 0) freeW = 0;
                                int freeH = (targetBounds[3] - targetBounds[1]) - (selfBounds[3] - selfBounds[1]) - 20;
                                if (freeH < 0) freeH = 0;
                                int snapX = (targetBounds[0] + 10) + GameCanvas.randomRange(0, freeW);
                                int snapY = (targetBounds[1] + 10) + GameCanvas.randomRange(0, freeH);
                                ((Input) GameScreen.layers[GameScreen.opLayer[opIdx]]).clearState();
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setPositionPixels(snapX, snapY);
                                GameScreen.playEffect(6);
                            }
                            break;
                        }
                        // Commands 31, 32, 34, 35, 36, 38, 39, 59, 60, 65, 68, 69, 74 and 76 are
                        // consumed for their argument size only; they change nothing here but keep
                        // the reader aligned for the next command.
                        case 31:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 32:
                            GameScreen.readShort();
                            break;
                        case 34:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 35:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 36:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 37: {
                            short eventId = GameScreen.readShort();
                            // A successful trigger returns at once. The remaining commands of the
                            // record are not read, and opReadPos is not advanced; the reader is still
                            // handed back.
                            if (GameScreen.triggerEvent(eventId)) {
                                GameScreen.restoreBuffer();
                                return true;
                            }
                            break;
                        }
                        case 38:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 39:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 41: {
                            short tx = GameScreen.readShort();
                            short ty = GameScreen.readShort();
                            GameScreen.moveActorTo(GameScreen.layers[GameScreen.opLayer[opIdx]], tx << 8, ty << 8);
                            break;
                        }
                        case 42: {
                            int anim = GameScreen.readUnsignedByte();
                            GameScreen.setActorAnimation(GameScreen.layers[GameScreen.opLayer[opIdx]], anim, routeArg);
                            break;
                        }
                        case 43: {
                            int flags = GameScreen.readInt();
                            if ((flags & 8388608) != 0) {
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setFlag(64, true);
                                break;
                            }
                            break;
                        }
                        case 44: {
                            int flags = GameScreen.readInt();
                            if ((flags & 8388608) != 0) {
                                GameScreen.layers[GameScreen.opLayer[opIdx]].setFlag(64, false);
                                break;
                            }
                            break;
                        }
                        case 45: {
                            short frame = GameScreen.readShort();
                            GameScreen.layers[GameScreen.opLayer[opIdx]].paletteIndex = frame;
                            break;
                        }
                        case 46:
                            // Stores an argument for the command-22 and command-42 setActorAnimation
                            // calls that follow in the same record. It resets to -1 for each call
                            // of this method.
                            routeArg = GameScreen.readShort();
                            break;
                        case 47: {
                            short heightPx = GameScreen.readShort();
                            GameScreen.layers[GameScreen.opLayer[opIdx]].setPixelHeight(heightPx);
                            break;
                        }
                        case 50: {
                            short showId = GameScreen.readShort();
                            // An id that findById0 does not find is passed over, and the record
                            // continues with its next command.
                            Actor showActor = Actor.findById0(showId);
                            if (showActor != null) {
                                showActor.activate();
                                break;
                            }
                            break;
                        }
                        case 51: {
                            short removeId = GameScreen.readShort();
                            Actor removeActor = Actor.findById0(removeId);
                            if (removeActor != null) {
                                removeActor.dropTarget();
                                break;
                            } else {
                                StringBuffer message = new StringBuffer();
                                message.append("try to destroy a null actor:").append((int)removeId);
                                break;
                            }
                        }
                        case 52: {
                            short textId = GameScreen.readShort();
                            short timer = GameScreen.readShort();
                            // Unlike labels and dialogs, this text is shown even while batchActive
                            // is set.
                            GameScreen.showTextById(GameScreen.mapIndex(textId), timer);
                            break;
                        }
                        case 53:
                            if (GameScreen.batchActive) {
                                // Six bytes are the three shorts read in the other branch, so a
                                // batched dialog is dropped without losing alignment;
                                // enqueueDialog otherwise gets -1 as its second argument.
                                GameScreen.skipBytes(6);
                                break;
                            } else {
                                short textId = GameScreen.readShort();
                                short buttonIcon = GameScreen.readShort();
                                short speakerId = GameScreen.readShort();
                                GameScreen.enqueueDialog(textId, -1, buttonIcon, speakerId);
                                break;
                            }
                        case 54: {
                            boolean control = GameScreen.readBoolean();
                            GameScreen.setPlayerControl(control);
                            break;
                        }
                        case 55: {
                            byte channel = GameScreen.readByte();
                            boolean loop = GameScreen.readBoolean();
                            // Channel -1 stops both music and effect; channels 0 to 3 play as
                            // music with the stream's loop flag; 4 and above play as an effect
                            // unless a batch is active, and the loop flag is read in every case.
                            if (channel == -1) {
                                GameScreen.stopMusic();
                                GameScreen.stopEffect();
                                break;
                            } else if (channel < 4) {
                                GameScreen.playMusic(channel, loop);
                                break;
                            } else if (!GameScreen.batchActive) {
                                GameScreen.playEffect(channel);
                                break;
                            } else {
                                break;
                            }
                        }
                        case 56:
                            // Sets the value-2 bit of this track's flags and reads no argument;
                            // the interpolation test further down checks only the value-1 bit.
                            GameScreen.opFlags[opIdx] |= 2;
                            break;
                        case 57: {
                            short shakeDur = GameScreen.readShort();
                            // The shake duration is read even when a batch suppresses the shake,
                            // keeping the stream aligned; 1, 1 and 40 are fixed arguments.
                            if (!GameScreen.batchActive) {
                                GameScreen.startShake(shakeDur, 1, 1, 40);
                                break;
                            }
                            break;
                        }
                        case 58:
                            GameScreen.saveSettings();
                            // The settings are saved and any queued key is discarded by setting
                            // queuedKey to -1; no argument bytes follow.
                            GameCanvas.queuedKey = -1;
                            break;
                        case 59:
                            GameScreen.readBoolean();
                            break;
                        case 60:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 61:
                            if (GameScreen.batchActive) {
                                // 22 bytes equals 11 shorts, which matches the reads in the other
                                // branch: text id, button icon, speaker id, five choices, the
                                // selection, and two trailing values.
                                GameScreen.skipBytes(22);
                                break;
                            } else {
                                short textId = GameScreen.readShort();
                                short buttonIcon = GameScreen.readShort();
                                short speakerId = GameScreen.readShort();
                                int[] choiceIds = new int[5];
                                choiceIds[0] = GameScreen.readShort();
                                choiceIds[1] = GameScreen.readShort();
                                choiceIds[2] = GameScreen.readShort();
                                choiceIds[3] = GameScreen.readShort();
                                choiceIds[4] = GameScreen.readShort();
                                int selectedIdx = GameScreen.readShort();
                                // Negative ids are dropped, and the selection index moves down for
                                // each dropped entry at or before it. Example: ids 10, -1, 12, -1,
                                // 14 with selection 2 give live ids 10, 12, 14 and selection 1,
                                // still pointing at 12.
                                int liveCount = 0;
                                int[] liveIds = new int[5];
                                for (int j = 0; j < choiceIds.length; j++) {
                                    if (choiceIds[j] < 0) {
                                        if (j <= selectedIdx) {
                                            selectedIdx--;
                                        }
                                    } else {
                                        liveIds[liveCount++] = choiceIds[j];
                                    }
                                }
                                short selectedEventId = GameScreen.readShort();
                                short otherEventId = GameScreen.readShort();
                                // If every id is negative, or entry 0 is dropped while selected so
                                // the index falls to -1, nothing is queued, though both event ids
                                // have already been read.
                                if (liveCount > 0 && selectedIdx >= 0) {
                                    GameScreen.enqueueChoice(textId, buttonIcon, speakerId, liveIds, liveCount, selectedIdx, selectedEventId, otherEventId);
                                    break;
                                }
                                break;
                            }
                        case 62:
                            if (!GameScreen.batchActive) {
                                // Java evaluates arguments left to right, so the byte and the two
                                // shorts are read in stream order.
                                GameScreen.beginWait(GameScreen.readByte(), GameScreen.readShort(), GameScreen.readShort());
                                break;
                            }
                            // During a batch the wait is dropped, but its byte and two shorts are
                            // still skipped so the stream stays aligned.
                            GameScreen.skipBytes(5);
                            break;
                        case 63:
                            if (GameScreen.batchActive) {
                            }
                            break;
                        case 64: {
                            short entryId = GameScreen.readShort();
                            short speed = GameScreen.readShort();
                            boolean overlay = GameScreen.readBoolean();
                            boolean resume = GameScreen.readBoolean();
                            // Two shorts and two booleans are read first, and findEntryIndex maps
                            // entryId to the index startEvent takes; a true result hands the
                            // reader back and returns true, the same exit command 37 uses.
                            if (GameScreen.startEvent(GameScreen.findEntryIndex(entryId), speed, overlay, resume)) {
                                GameScreen.restoreBuffer();
                                return true;
                            }
                            break;
                        }
                        case 65:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 66:
                            // skippable is set whatever the boolean says; the boolean is read only
                            // to pass over it.
                            GameScreen.skippable = true;
                            GameScreen.readBoolean();
                            break;
                        case 68:
                            GameScreen.readShort();
                            break;
                        case 69:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 70: {
                            short actorId = GameScreen.readShort();
                            short hp = GameScreen.readShort();
                            Actor target = Actor.findById0(actorId);
                            if (target != null) {
                                target.addHealth(hp);
                                break;
                            }
                            break;
                        }
                        case 71: {
                            short actorId = GameScreen.readShort();
                            short boxX = GameScreen.readShort();
                            short boxY = GameScreen.readShort();
                            short boxW = GameScreen.readShort();
                            short boxH = GameScreen.readShort();
                            Actor target = Actor.findById0(actorId);
                            if (target != null) {
                                // The found actor gets the new hitbox and becomes focusLayer; with
                                // an unknown id neither changes, though all five shorts have been
                                // read.
                                target.setHitbox(boxX, boxY, boxW, boxH);
                                GameScreen.focusLayer = target;
                                break;
                            }
                            break;
                        }
                        case 72:
                            if (GameScreen.batchActive) {
                                // Eight bytes match the four shorts passed in the other branch;
                                // initCommands always gets -1, -1 and 0 as its last three
                                // arguments.
                                GameScreen.skipBytes(8);
                                break;
                            } else {
                                GameScreen.initCommands(
                                    GameScreen.readShort(),
                                    GameScreen.readShort(),
                                    GameScreen.readShort(),
                                    GameScreen.readShort(),
                                    -1,
                                    -1,
                                    0
                                );
                                break;
                            }
                        case 73:
                            // Four shorts are read left to right as the arguments; this runs even
                            // during a batch, and a true result ends the call in the same way as
                            // commands 37 and 64.
                            if (GameScreen.tryCommand(GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort())) {
                                GameScreen.restoreBuffer();
                                return true;
                            }
                            break;
                        case 74:
                            GameScreen.readShort();
                            break;
                        case 75: {
                            short spriteRef = GameScreen.readShort();
                            // Like loadScript's sprite bytes, the reference is offset by 16, so 2
                            // names sprite slot 18.
                            int spriteIdx = spriteRef + 16;
                            short anim = GameScreen.readShort();
                            short panelValue = GameScreen.readShort();
                            short panelX = GameScreen.readShort();
                            boolean atTop = GameScreen.readBoolean();
                            GameScreen.addPanel(spriteIdx, anim, panelValue, panelX, atTop);
                            break;
                        }
                        case 76:
                            GameScreen.readShort();
                            GameScreen.readShort();
                            break;
                        case 77:
                            // advanceScene takes no argument bytes.
                            GameScreen.advanceScene();
                            break;
                        case 79: {
                            short inputId = GameScreen.readShort();
                            short state = GameScreen.readShort();
                            Input controller = Input.findInput(inputId);
                            // inputId must name an existing controller, since findInput's result
                            // is dereferenced directly; the state short is applied as read.
                            controller.setState(state);
                            StringBuffer message = new StringBuffer();
                            message.append(state == 8 ?
                                "\ufffd\ufffd\u02be\ufffd\ufffd" :
                                "\ufffd\ufffd\ufffd\ufffd").append("id:").append((int)inputId).append(" \ufffd\ufffd\ufffd\u0363\ufffd").append(controller.type);
                            break;
                        }
                        case 80: {
                            short inputId = GameScreen.readShort();
                            // Command 80 records the id in Input.lastInput before applying state
                            // -1; command 81 applies the same state without recording it.
                            Input.lastInput = inputId;
                            Input controller = Input.findInput(inputId);
                            Input.applyState(controller, -1);
                            break;
                        }
                        case 81: {
                            short inputId = GameScreen.readShort();
                            Input controller = Input.findInput(inputId);
                            Input.applyState(controller, -1);
                            break;
                        }
                        case 82: {
                            short eventId = GameScreen.readShort();
                            GameScreen.readShort();
                            // The second short is read and ignored; with musicVolume above 0 the
                            // event is looked up and executed, otherwise key action 0 runs
                            // instead.
                            if (GameScreen.musicVolume > 0) {
                                GameScreen.executeEvent(GameScreen.findEvent(eventId));
                                break;
                            } else {
                                GameScreen.runKeyAction(0);
                                break;
                            }
                        }
                        case 83: {
                            byte action = GameScreen.readByte();
                            // A signed byte tops out at 127, so actions 101 to 127 go to
                            // runMenuAction and everything up to 100, negatives included, goes to
                            // runKeyAction.
                            if (action > 100) {
                                GameScreen.runMenuAction(action);
                                break;
                            } else {
                                GameScreen.runKeyAction(action);
                                break;
                            }
                        }
                        case 84: {
                            byte dialogMode = GameScreen.readByte();
                            // The dialog is cleared for every mode byte; only 0, 1 and 2 also
                            // switch mode, to game, menu and shop.
                            GameScreen.clearDialog();
                            if (dialogMode == 1) {
                                GameScreen.setMode(GameScreen.STATE_MENU);
                                break;
                            } else if (dialogMode == 0) {
                                GameScreen.setMode(GameScreen.STATE_GAME);
                                break;
                            } else if (dialogMode == 2) {
                                GameScreen.setMode(GameScreen.STATE_SHOP);
                                break;
                            } else {
                                break;
                            }
                        }
                        case 85:
                            // No argument bytes follow; game mode is set first, then the stage is
                            // loaded, then restoreState runs.
                            GameScreen.setMode(GameScreen.STATE_GAME);
                            GameScreen.loadStage();
                            GameScreen.restoreState();
                            break;
                        case 86:
                            // levelId is assigned from the stream before save runs.
                            GameScreen.levelId = GameScreen.readShort();
                            GameScreen.save();
                            break;
                        case 87: {
                            byte soundId = GameScreen.readByte();
                            byte action = GameScreen.readByte();
                            GameScreen.toggleSound(soundId, action);
                            break;
                        }
                        case 88:
                            // Requires an active player, such as the one loadScript sets when a
                            // type 4 record matches the controlled id.
                            GameScreen.activePlayer.reachTarget();
                            break;
                        case 89: {
                            int[] menuInfo = new int[10];
                            short x2 = GameScreen.readShort();
                            short y2 = GameScreen.readShort();
                            short x3 = GameScreen.readShort();
                            short y3 = GameScreen.readShort();
                            short x4 = GameScreen.readShort();
                            short y4 = GameScreen.readShort();
                            short x5 = GameScreen.readShort();
                            short y5 = GameScreen.readShort();
                            short x6 = GameScreen.readShort();
                            short y6 = GameScreen.readShort();
                            // The ten shorts fill menuInfo in read order as five x, y pairs.
                            menuInfo[0] = x2;
                            menuInfo[1] = y2;
                            menuInfo[2] = x3;
                            menuInfo[3] = y3;
                            menuInfo[4] = x4;
                            menuInfo[5] = y4;
                            menuInfo[6] = x5;
                            menuInfo[7] = y5;
                            menuInfo[8] = x6;
                            menuInfo[9] = y6;
                            GameScreen.setMenuInfo(menuInfo);
                            break;
                        }
                        case 90: {
                            // getAppProperty is the MIDP call for application descriptor and
                            // manifest attributes and returns null when MIDlet-Area is not
                            // defined; that value goes to parseArea unchanged.
                            String areaStr = ((MIDlet) JMIDlet.instance).getAppProperty("MIDlet-Area");
                            int area = Input.parseArea(areaStr);
                            Input.setArea(area);
                            break;
                        }
                        case 91:
                            GameScreen.resetSettings();
                            break;
                        case 92:
                            GameScreen.readShort();
                            // The short argument is read and dropped before openWebsite runs.
                            GameScreen.openWebsite();
                            break;
                        // An unlisted command is treated as having no argument bytes, so the byte
                        // after it is read as the next command.
                        default:
                            break;
                    }
                }

                // The track ends once the read position passes its last byte. The end is marked by
                // opReadPos = -1 and dt = 0, which stops the do-while loop.
                if (GameScreen.getReadPos() >= GameScreen.opStart[opIdx] + GameScreen.opLength[opIdx]) {
                    dt = 0;
                    GameScreen.opReadPos[opIdx] = -1;
                } else {
                    // Saves the offset of the next record, then peeks at its delay and command
                    // count to set up motion. This peek does not consume the record because the
                    // next pass reseeks to opReadPos.
                    GameScreen.opReadPos[opIdx] = GameScreen.getReadPos();
                    int lastExectime = GameScreen.opElapsed[opIdx];
                    int nextExectime = GameScreen.readShort() * 100;
                    int nextOpcount = GameScreen.readUnsignedByte();

                    // Only track types 1 to 3 move: type 1 moves the camera and scans for command
                    // 11, type 2 moves its layer and scans for command 21, and type 3 moves its
                    // layer and scans for command 41.
                    switch (GameScreen.opType[opIdx]) {
                        case 1:
                        case 2:
                        case 3: {
                            int moveOp = 11;
                            if (3 == GameScreen.opType[opIdx]) {
                                moveOp = 41;
                            } else if (2 == GameScreen.opType[opIdx]) {
                                moveOp = 21;
                            }

                            // skip ahead to the next move command of this track
                            int nextOpcode = GameScreen.readUnsignedByte();
                            // At most nextOpcount commands of the peeked record are examined,
                            // skipping the arguments of each non-matching one with skipOpArgs; if
                            // none matches, both steps stay at 0 and nothing moves until that
                            // record runs.
                            for (int i = 1; i < nextOpcount && nextOpcode != moveOp; nextOpcode = GameScreen.readUnsignedByte(), i++) {
                                GameScreen.skipOpArgs(nextOpcode);
                            }

                            GameScreen.opStepX[opIdx] = 0;
                            GameScreen.opStepY[opIdx] = 0;

                            if (nextOpcode == moveOp) {
                                int sx, sy;
                                // The start point is where the camera or layer is now, not where
                                // the previous record put it.
                                if (1 == GameScreen.opType[opIdx]) {
                                    sx = GameScreen.camX;
                                    sy = GameScreen.camY;
                                } else {
                                    sx = GameScreen.layers[GameScreen.opLayer[opIdx]].posX;
                                    sy = GameScreen.layers[GameScreen.opLayer[opIdx]].posY;
                                }

                                short tx = GameScreen.readShort();
                                // Targets use the same 8-bit shift as command 21, so tx 150 gives
                                // 38400.
                                int destX = tx << 8;
                                short ty = GameScreen.readShort();
                                int destY = ty << 8;

                                // Steps are per millisecond, truncated toward zero by integer
                                // division, and are only computed when the records are more than
                                // 100 ms apart. Example: posX 25600, target 38400 and a gap of
                                // 2000-1500=500 ms give a step of 25. A negative target leaves
                                // that axis at step 0, matching the commands that treat negatives
                                // as keeping the current value.
                                if (nextExectime - lastExectime > 100) {
                                    if (destX >= 0) {
                                        GameScreen.opStepX[opIdx] = (destX - sx) / (nextExectime - lastExectime);
                                    }
                                    if (destY >= 0) {
                                        GameScreen.opStepY[opIdx] = (destY - sy) / (nextExectime - lastExectime);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if ((GameScreen.opFlags[opIdx] & 1) != 0) {
                switch (GameScreen.opType[opIdx]) {
                    case 0:
                        // Type 0 has no motion; only the track clock advances.
                        GameScreen.opElapsed[opIdx] = dt;
                        break;
                    case 1: {
                        int sx = GameScreen.camX;
                        int sy = GameScreen.camY;
                        // dur is the time since the last processed point, so with a step of 25 and
                        // a 20 ms frame the camera moves by 500, just under two pixels in the
                        // 8-bit shifted scale.
                        int dur = dt - GameScreen.opElapsed[opIdx];

                        // setPosition receives the shifted values directly, while commands 11 and
                        // 12 go through setScaledPosition with pixels.
                        GameScreen.setPosition(sx + GameScreen.opStepX[opIdx] * dur, sy + GameScreen.opStepY[opIdx] * dur);
                        GameScreen.opElapsed[opIdx] = dt;
                        break;
                    }
                    case 2:
                    case 3: {
                        Actor layer = GameScreen.layers[GameScreen.opLayer[opIdx]];
                        int cx = layer.posX;
                        int cy = layer.posY;
                        int dur = dt - GameScreen.opElapsed[opIdx];

                        int ptrX = cx + GameScreen.opStepX[opIdx] * dur;
                        int ptrY = cy + GameScreen.opStepY[opIdx] * dur;
                        // The layer moves through moveActorTo with the advanced point rather than
                        // by writing posX and posY directly.
                        GameScreen.moveActorTo(GameScreen.layers[GameScreen.opLayer[opIdx]], ptrX, ptrY);
                        GameScreen.opElapsed[opIdx] = dt;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Without interpolation the clock still advances to dt, so later delays keep to
                // schedule and the loop condition ends the call.
                GameScreen.opElapsed[opIdx] = dt;
            }

            GameScreen.restoreBuffer();
        } while (GameScreen.opReadPos[opIdx] >= 0 && dt > GameScreen.opElapsed[opIdx]);

        return false;
    }

/**
 * Loads opcodes from a byte array and initializes actors and events.
 */
public static void loadScript(byte[] script) {
    // Parsing starts at offset 0 of the given array; restoreBuffer at the end hands the reader
    // back. Every record case must read exactly its own bytes, because the byte after a record is
    // always taken as the next record type.
    GameScreen.setBuffer(script, 0);

    // controlledId and startEvent stay -1 unless a type 2 record supplies them; pos is one array
    // reused by every actor record, each overwriting what it needs before calling create.
    int controlledId = -1;
    short startEvent = -1;
    int[] pos = new int[3];

    // Holds the latest type 11 actor across all later records, so consecutive type 11 actors are
    // linked even when other record types come between them.
    Actor prevInChain = null;
    while (GameScreen.hasMoreData()) {
        // A fresh values array per record means any index a case does not set reads as 0.
        int[] values = new int[25];
        int recordType = GameScreen.readUnsignedByte();

        switch (recordType) {
            case 1:
                // Type 1 stores its byte minus one, so 3 gives stage 2 and 0 gives -1; type 2
                // stores its byte unchanged.
                GameScreen.m_stageIndex = GameScreen.readUnsignedByte() - 1;
                break;
            case 2:
                GameScreen.m_stageIndex = GameScreen.readUnsignedByte();
                // controlledId is compared as each type 4 record is read, so this record must come
                // before the player record it names for that player to become active.
                controlledId = GameScreen.readUnsignedShort();
                startEvent = GameScreen.readShort();
                GameScreen.readShort();
                // When hasStageState reports true, startEvent becomes 0 instead of the value read;
                // the short before this test is skipped.
                if (GameScreen.hasStageState()) {
                    startEvent = 0;
                }
                break;
            case 4:
                // 读取玩家角色
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    // Positions are stored shifted by 8, so x=100 becomes 25600; pos[2] is 0 for
                    // players.
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    PlayerCharacter actor = (PlayerCharacter) PlayerCharacter.create(10, 0, pos);
                    actor.id = id;

                    // Weapon slots 1 and 7 are loaded onto the new player and slot 0 is then
                    // selected.
                    Actor.loadWeaponSlot(actor, 1);
                    Actor.loadWeaponSlot(actor, 7);

                    actor.setWeaponSlot(0);

                    // Only the player whose id matches controlledId is handed to setActivePlayer
                    // and attachTarget.
                    if (id == controlledId) {
                        GameScreen.setActivePlayer(actor);
                        GameScreen.attachTarget(actor);
                    }

                    // Sprite bytes are offsets from slot 16, the first slot phase 1 step 2 fills,
                    // so 0 selects slot 16; the four bytes after priority are skipped.
                    int spriteIdx = 16 + GameScreen.readUnsignedByte();
                    int priority = GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    short lifeValue = GameScreen.readShort();

                    actor.setSprite(GameScreen.spriteSet[spriteIdx]);
                    actor.priority = priority;

                    values[0] = 0;
                    values[1] = 0;
                    values[2] = 0;
                    // values[3] comes from getRowDCell(5, 3) and also becomes the starting health
                    // below; values[4] and values[5] are both 10000 and values[8] holds the life
                    // short. setValues receives the first nine entries.
                    values[3] = GameScreen.getRowDCell(5, 3);
                    values[4] = 10000;
                    values[5] = values[4];
                    values[7] = 0;
                    values[8] = lifeValue;

                    actor.setValues(values, 9);

                    actor.health = values[3];
                    actor.resetState();
                    actor.activate();
                    break;
                }
            case 5:
                // 读取敌机
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    int spriteIdx = 16 + GameScreen.readUnsignedByte();
                    short direction = GameScreen.readShort();
                    short animIndex = GameScreen.readShort();
                    short boundX = GameScreen.readShort();
                    short boundY = GameScreen.readShort();
                    short boundW = GameScreen.readShort();
                    short boundH = GameScreen.readShort();
                    int lifeValue = GameScreen.readUnsignedByte();
                    short score = GameScreen.readShort();
                    int frameKind = GameScreen.readUnsignedByte();
                    int moveRow = GameScreen.readUnsignedByte();
                    short damageValue = GameScreen.readShort();
                    int enemyType = GameScreen.readUnsignedByte();
                    boolean canShow = GameScreen.readBoolean();
                    short moveParam1 = GameScreen.readShort();
                    short moveParam2 = GameScreen.readShort();
                    int drawOrder = GameScreen.readUnsignedByte();
                    int fireRow = GameScreen.readUnsignedByte();
                    int layerType = GameScreen.readUnsignedByte();
                    short animOffset = GameScreen.readShort();
                    // These two bytes are skipped; the weapon list and fire offset shorts follow.
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();
                    short weaponList = GameScreen.readShort();
                    short fireOffset = GameScreen.readShort();

                    Enemy enemy = (Enemy) Enemy.create(12, 0, pos);
                    enemy.id = id;
                    enemy.params[0] = enemyType;
                    enemy.params[21] = lifeValue;

                    // The box is stored in params shifted by 8, so boundX 12 becomes 3072, while
                    // setHitbox at the end of the record gets the same four values unshifted.
                    enemy.params[3] = boundX << 8;
                    enemy.params[4] = boundY << 8;
                    enemy.params[5] = boundW << 8;
                    enemy.params[6] = boundH << 8;

                    enemy.params[7] = damageValue;
                    enemy.params[27] = score;
                    enemy.params[23] = 0;
                    enemy.params[24] = 0;
                    enemy.params[25] = moveParam1;
                    enemy.params[26] = moveParam2;

                    enemy.params[30] = moveRow;
                    enemy.params[28] = fireRow;
                    enemy.params[29] = layerType;

                    enemy.params[18] = 0;
                    enemy.params[19] = 0;

                    // params[12] and params[13] keep the spawn position in the shifted scale.
                    enemy.params[12] = pos[0];
                    enemy.params[13] = pos[1];
                    enemy.params[15] = fireOffset;
                    enemy.params[16] = weaponList;

                    enemy.setSprite(GameScreen.spriteSet[spriteIdx]);
                    // The played animation is animIndex plus animOffset, so 4 and 2 give 6.
                    enemy.playAnimation(animIndex + animOffset, -1);
                    enemy.zOrder = drawOrder;
                    // The facing must be read after playAnimation, because it is derived from the frame
                    // that is then current.
                    int facing = Enemy.directionFlag(enemy.animator.getAnimation());
                    enemy.params[14] = facing;
                    enemy.setDirection(direction);

                    Actor.loadWeaponSlot(enemy, frameKind);
                    // The weapon set chosen by frameKind is loaded, then slotForKind maps that
                    // same kind to the slot made active.
                    enemy.setWeaponSlot(Actor.slotForKind(frameKind));

                    // resetState runs before activate or deactivate, and the hitbox is set last,
                    // after visibility.
                    enemy.resetState();
                    if (canShow) {
                        enemy.activate();
                    } else {
                        enemy.deactivate();
                    }

                    enemy.setHitbox(boundX, boundY, boundW, boundH);

                    break;
                }
            case 6:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    Actor actor = Actor.create(11, 0, pos);
                    // This reads a signed byte, so a negative value gives spriteIdx < 16 and the actor is
                    // left without a sprite.
                    int spriteIdx = 16 + GameScreen.readByte();

                    short animIndex = GameScreen.readShort();
                    short boxX = GameScreen.readShort();
                    short boxY = GameScreen.readShort();
                    short boxW = GameScreen.readShort();
                    short boxH = GameScreen.readShort();
                    int fallSpeed = GameScreen.readUnsignedByte();
                    // The short between fallSpeed and movePos is read and dropped.
                    GameScreen.readShort();
                    short movePos = GameScreen.readShort();
                    short prop2 = GameScreen.readShort();

                    boolean canMove = GameScreen.readBoolean();
                    boolean highlighted = GameScreen.readBoolean();
                    boolean canShow = GameScreen.readBoolean();

                    short tempVal = GameScreen.readShort();
                    short prop1 = GameScreen.readShort();
                    GameScreen.readUnsignedByte();
                    GameScreen.readUnsignedByte();

                    actor.zOrder = 0;
                    actor.id = id;
                    if (spriteIdx >= 16) {
                        actor.setSprite(GameScreen.spriteSet[spriteIdx]);
                        actor.playAnimation(animIndex, -1);
                    }

                    // A false canMove stores Integer.MAX_VALUE (0x7fffffff) in values[0] rather
                    // than 0.
                    values[0] = canMove ? 1 : 0x7fffffff;
                    values[1] = highlighted ? 1 : 0;
                    values[2] = tempVal;
                    values[3] = prop1;
                    values[4] = prop2;
                    values[5] = animIndex;
                    values[6] = fallSpeed;
                    values[7] = movePos;

                    actor.setHitbox(boxX, boxY, boxW, boxH);

                    if (canShow) {
                        actor.activate();
                    } else {
                        actor.deactivate();
                    }

                    // setValues receives the first eight entries after visibility is set, and
                    // resetState follows it.
                    actor.setValues(values, 8);
                    actor.resetState();

                    break;
                }
            case 7:
                {
                    // Java evaluates the four reads left to right, so queueCommand gets them in
                    // stream order, the first one unsigned.
                    GameScreen.queueCommand(GameScreen.readUnsignedShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort());
                    break;
                }
            case 8:
                // Type 8 reads no bytes in this method.
                GameScreen.addRegion();
                break;
            case 9:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;

                    // An unsigned byte is used here, so this record type always refers to slot 16
                    // or above.
                    int spriteIdx = GameScreen.readUnsignedByte() + 16;
                    short animIndex = GameScreen.readShort();

                    values[0] = GameScreen.readShort();
                    values[1] = GameScreen.readShort();
                    values[2] = GameScreen.readShort();
                    values[3] = 0;
                    values[4] = 0;
                    values[5] = 0;
                    values[6] = 0;
                    values[7] = 0;
                    values[8] = 0;
                    values[9] = 0;
                    short hitPoints = GameScreen.readShort();

                    byte deathAnim = GameScreen.readByte();
                    byte idleOverlay = GameScreen.readByte();
                    byte idleOverlayAnim = GameScreen.readByte();

                    byte hitOverlay = GameScreen.readByte();
                    byte hitOverlayAnim = GameScreen.readByte();
                    byte deathOverlay = GameScreen.readByte();
                    byte deathOverlayAnim = GameScreen.readByte();

                    short removalEntry = GameScreen.readShort();
                    byte height = GameScreen.readByte();
                    // The height byte is shifted into the z scale, so 2 becomes 512, and placed in
                    // pos[2] just before create.
                    int z = height << 8;

                    values[18] = hitPoints;

                    values[10] = deathAnim;
                    values[11] = idleOverlay;
                    values[12] = idleOverlayAnim;
                    // Overlay sprite bytes are moved into slot numbering by adding 16 only when
                    // non-negative, so -1 stays -1 while 4 becomes 20; the animation bytes beside
                    // them are kept as read.
                    if (values[11] >= 0) {
                        values[11] += 16;
                    }

                    values[13] = hitOverlay;
                    values[14] = hitOverlayAnim;
                    if (values[13] >= 0) {
                        values[13] += 16;
                    }

                    values[15] = deathOverlay;
                    values[16] = deathOverlayAnim;
                    values[17] = removalEntry;

                    if (values[15] >= 0) {
                        values[15] += 16;
                    }
                    pos[2] = z;

                    Actor actor = Actor.create(14, 0, pos);
                    actor.id = id;
                    actor.setSprite(GameScreen.spriteSet[spriteIdx]);
                    actor.health = hitPoints;
                    // zOrder becomes 1 only for positive hit points; otherwise it keeps whatever
                    // create gave it.
                    if (actor.health > 0) {
                        actor.zOrder = 1;
                    }
                    actor.playAnimation(animIndex, -1);
                    actor.activate();
                    // setValues receives all nineteen entries, 0 to 18, with the hit points in the
                    // last one.
                    actor.setValues(values, 19);
                    actor.activate();
                    actor.resetState();
                    break;
                }
            case 11:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    boolean canShow = GameScreen.readBoolean();
                    // Type 11 sprites come from slots 10 to 15, the range phase 4 step 7 fills, so
                    // a byte of 2 selects slot 12.
                    int spriteIdx = 10 + GameScreen.readUnsignedByte();

                    short animIndex = GameScreen.readShort();

                    values[0] = GameScreen.readShort();
                    // values[2] starts as -1; when the next type 11 record is read, its id is
                    // written into this actor's params[2] by the chain link below.
                    values[2] = -1;
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    values[6] = GameScreen.readByte();
                    values[7] = GameScreen.readByte();
                    values[8] = GameScreen.readShort();

                    Actor actor = Actor.create(16, 0, pos);
                    actor.id = id;

                    // With values[0] of -1, canShow sets visibility. Otherwise the actor is always
                    // shown and canShow is kept in values[1].
                    if (values[0] == -1) {
                        if (canShow) {
                            actor.activate();
                        } else {
                            actor.deactivate();
                        }
                    } else {
                    	actor.activate();
                        if (canShow) {
                            values[1] = 1;
                        } else {
                            values[1] = 0;
                        }
                    }
                    actor.setSprite(GameScreen.spriteSet[spriteIdx]);

                    actor.playAnimation(animIndex, -1);
                    actor.setValues(values, 9);
                    actor.resetState();

                    // link the previous actor of this chain to this one
                    if (prevInChain != null) {
                        // Example: records with ids 7, 8 and 9 set params[2] of actor 7 to 8 and
                        // of actor 8 to 9, and actor 9 gets no link.
                        prevInChain.params[2] = id;
                    }
                    prevInChain = actor;
                }
                break;
            case 17:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    Actor actor = Actor.create(18, 0, pos);
                    actor.id = id;
                    int spriteIdx = GameScreen.readByte() + 16;

                    short animIndex = GameScreen.readShort();
                    boolean canShow = GameScreen.readBoolean();

                    byte stageNumber = GameScreen.readByte();

                    short entranceNum = GameScreen.readShort();
                    short exitEvent = GameScreen.readShort();

                    values[0] = entranceNum;
                    values[1] = exitEvent;

                    actor.setValues(values, 2);
                    actor.setSprite(GameScreen.spriteSet[spriteIdx]);

                    actor.playAnimation(animIndex, -1);
                    // The stage number byte is stored in health rather than in values.
                    actor.health = stageNumber;
                    if (canShow) {
                        actor.activate();
                    } else {
                        actor.deactivate();
                    }

                    break;
                }
            case 18:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    Actor actor = Actor.create(20, 0, pos);
                    actor.id = id;

                    short width = GameScreen.readShort();
                    short height = GameScreen.readShort();
                    boolean canShow = GameScreen.readBoolean();

                    values[0] = width;
                    values[1] = height;
                    values[2] = GameScreen.readShort();
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    values[6] = GameScreen.readShort();
                    values[7] = GameScreen.readShort();
                    values[8] = GameScreen.readShort();
                    values[9] = GameScreen.readShort();

                    actor.setValues(values, 10);
                    if (canShow) {
                        actor.activate();
                    } else {
                        actor.deactivate();
                    }
                    actor.resetState();
                    // The hitbox spans the record's width and height from the actor's origin, and
                    // values holds the same pair in entries 0 and 1.
                    actor.setHitbox(0, 0, width, height);
                    break;
                }
            case 19:
                {
                    int id = GameScreen.readUnsignedShort();

                    values[0] = GameScreen.readByte();
                    values[1] = GameScreen.readShort();

                    // Type 19 reads no position, so create receives whatever pos the preceding
                    // actor record left, or zeros if none came before; the actor always starts
                    // inactive.
                    Actor actor = Actor.create(21, 0, pos);
                    actor.id = id;

                    actor.setValues(values, 2);
                    actor.deactivate();
                    break;
                }
            case 23:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    boolean canShow = GameScreen.readBoolean();

                    values[0] = GameScreen.readUnsignedByte();
                    short sw = GameScreen.readShort();
                    short sh = GameScreen.readShort();

                    // values is filled out of read order: values[2] takes the last short of the
                    // record, after values[6].
                    values[1] = GameScreen.readShort();
                    values[3] = GameScreen.readShort();
                    values[4] = GameScreen.readShort();
                    values[5] = GameScreen.readShort();
                    short sx = GameScreen.readShort();
                    short sy = GameScreen.readShort();
                    // The sprite reference is a short, so a negative value leaves spriteIdx under
                    // 16 and the actor without a sprite or animation.
                    int spriteIdx = 16 + GameScreen.readShort();
                    short animIndex = GameScreen.readShort();
                    values[6] = GameScreen.readByte();
                    values[2] = GameScreen.readShort();

                    Actor actor = Actor.create(61, 0, pos);
                    actor.id = id;

                    // The box is read as width and height first and offsets later, but setHitbox
                    // takes offsets then size.
                    actor.setHitbox(sx, sy, sw, sh);
                    if (canShow) {
                        actor.activate();
                    } else {
                        actor.deactivate();
                    }

                    if (spriteIdx >= 16) {
                        actor.setSprite(GameScreen.spriteSet[spriteIdx]);
                        actor.playAnimation(animIndex, -1);
                        // Sprite slot 20 is raised to height 999, above the other actors in draw order.
                        if (spriteIdx == 20) {
                            actor.setPixelHeight(999);
                        }
                    }

                    actor.setValues(values, 7);
                    actor.resetState();

                    break;
                }
            case 25:
                {
                    int[] rowValues = new int[6];
                    rowValues[0] = GameScreen.readByte();
                    rowValues[1] = GameScreen.readShort();
                    rowValues[2] = GameScreen.readShort();
                    rowValues[3] = GameScreen.readInt();
                    rowValues[4] = GameScreen.readInt();
                    rowValues[5] = GameScreen.readByte();
                    // The first byte is both stored in rowValues[0] and used as the row index
                    // passed to setRowD.
                    GameScreen.setRowD(rowValues, rowValues[0]);
                    break;
                }
            case 26:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;
                    pos[2] = 0;

                    Actor actor = Actor.create(31, 0, pos);
                    actor.id = id;

                    int spriteIdx = 16 + GameScreen.readByte();

                    int[] animValues = new int[4];
                    animValues[0] = GameScreen.readByte();
                    animValues[1] = GameScreen.readByte();
                    animValues[2] = GameScreen.readByte();
                    animValues[3] = GameScreen.readByte();

                    short sx = GameScreen.readShort();
                    short sy = GameScreen.readShort();
                    short sw = GameScreen.readShort();
                    short sh = GameScreen.readShort();

                    actor.setSprite(GameScreen.spriteSet[spriteIdx]);
                    // animValues[0] is the animation played first, and all four animation bytes
                    // are what setValues receives; the hitbox is set after resetState.
                    actor.playAnimation(animValues[0], -1);
                    actor.setValues(animValues, 4);
                    actor.resetState();

                    actor.setHitbox(sx, sy, sw, sh);
                    break;
                }
            case 50:
                // values[0] is a sprite slot in the 10 to 15 range, values[3] and values[4] add
                // 124 to their bytes, and the record's last byte is the row index for setRowA
                // rather than a stored value.
                values[0] = 10 + GameScreen.readUnsignedByte();
                values[1] = GameScreen.readShort();
                values[2] = GameScreen.readByte();
                values[3] = 124 + GameScreen.readUnsignedByte();
                values[4] = 124 + GameScreen.readUnsignedByte();
                values[5] = GameScreen.readByte();
                values[6] = GameScreen.readShort();
                GameScreen.setRowA(values, GameScreen.readByte());
                break;
            case 60:
                // Record types 60 to 83 and 112 read nothing in this method; each calls storeEvent
                // with a fixed int, and several share a value, such as 8 for 62, 64, 66 and 112.
                GameScreen.storeEvent(10);
                break;
            case 61:
                GameScreen.storeEvent(6);
                break;
            case 62:
                GameScreen.storeEvent(8);
                break;
            case 63:
                GameScreen.storeEvent(14);
                break;
            case 64:
                GameScreen.storeEvent(8);
                break;
            case 65:
                GameScreen.storeEvent(4);
                break;
            case 66:
                GameScreen.storeEvent(8);
                break;
            case 67:
                GameScreen.storeEvent(4);
                break;
            case 68:
                GameScreen.storeEvent(4);
                break;
            case 69:
                GameScreen.storeEvent(13);
                break;
            case 70:
                GameScreen.storeEvent(3);
                break;
            case 80:
                GameScreen.storeEvent(3);
                break;
            case 81:
                GameScreen.storeEvent(3);
                break;
            case 82:
                GameScreen.storeEvent(3);
                break;
            case 83:
                GameScreen.storeEvent(4);
                break;
            case 110:
                // 读取控制器
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;

                    byte controllerType = GameScreen.readByte();
                    new StringBuffer().append("**********************************controller_type:").append(controllerType).append("  :").append(id);

                    short spriteSlot = GameScreen.readShort();
                    short animIndex = GameScreen.readShort();
                    short initState = GameScreen.readShort();
                    short p1 = GameScreen.readShort();
                    short p2 = GameScreen.readShort();
                    short p3 = GameScreen.readShort();
                    short p4 = GameScreen.readShort();
                    short p5 = GameScreen.readShort();
                    short p6 = GameScreen.readShort();
                    short p7 = GameScreen.readShort();
                    byte height = GameScreen.readByte();
                    byte drawPri = GameScreen.readByte();

                    // The height byte becomes the shifted z, so 1 gives 256.
                    pos[2] = height << 8;
                    Input input = Input.create(80, 1, pos);

                    input.id = id;
                    // controllerType is also what decides how the animation below is started.
                    input.type = controllerType;
                    input.zOrder = drawPri;

                    values[0] = animIndex;
                    values[1] = p1;
                    values[2] = p2;
                    values[3] = p3;
                    values[4] = p4;
                    values[5] = p5;
                    values[6] = p6;
                    values[7] = p7;

                    input.setValues(values, 8);

                    // spriteSlot is used as an absolute slot with no +16 offset, and -1 means no
                    // sprite.
                    if (spriteSlot != -1 && GameScreen.spriteSet[spriteSlot] != null) {
                        input.setSprite(GameScreen.spriteSet[spriteSlot]);
                        // Type 3 controllers pass 1 to playAnimation, where every other type
                        // passes -1.
                        if (input.type == 3) {
                            input.playAnimation(animIndex, 1);
                        } else {
                            input.playAnimation(animIndex, -1);
                        }
                    }

                    // The initial state is applied after values and sprite are set, and the
                    // controller is registered only after that.
                    input.setState(initState);
                    Input.register(input);
                    break;
                }
            case 111:
                {
                    int id = GameScreen.readUnsignedShort();
                    short x = GameScreen.readShort();
                    pos[0] = x << 8;
                    short y = GameScreen.readShort();
                    pos[1] = y << 8;

                    // These controllers get a fixed z of 512, which is 2 in the 8-bit shifted
                    // scale.
                    pos[2] = 512;

                    Input input = Input.create(80, 1, pos);
                    input.id = id;
                    input.type = 11;

                    short initState = GameScreen.readShort();
                    short animIndex = GameScreen.readShort();
                    short colorTransformSpeed = GameScreen.readShort();
                    short resetSpeed = GameScreen.readShort();
                    byte colorTransformType = GameScreen.readByte();
                    byte flag = GameScreen.readByte();
                    short sx = GameScreen.readShort();
                    short sy = GameScreen.readShort();

                    values[0] = animIndex;
                    values[1] = colorTransformSpeed;
                    values[2] = resetSpeed;
                    values[3] = colorTransformType;
                    values[4] = flag;
                    values[5] = sx;
                    values[6] = sy;

                    input.setValues(values, 7);

                    input.setState(initState);
                    // scaleX and scaleY take the position back out of the shifted scale through
                    // fromFixed.
                    input.scaleX = GameCanvas.fromFixed(pos[0]);
                    input.scaleY = GameCanvas.fromFixed(pos[1]);
                    Input.register(input);
                    break;
                }
            case 112:
                GameScreen.storeEvent(8);
                break;
            case 113:
                {
                    byte curType = GameScreen.readByte();
                    short eventId = GameScreen.readShort();

                    // curType 0 to 3 picks which Input event field receives eventId; any other
                    // value is read and ignored.
                    if (curType == 0) {
                        Input.igmEvent = eventId;
                    } else if (curType == 1) {
                        Input.gameOverEvent = eventId;
                    } else if (curType == 2) {
                        Input.mainMenuCinematics = eventId;
                    } else if (curType == 3) {
                        Input.debriefCinematics = eventId;
                    }

                    new StringBuffer().append("s_IGMEvent:").append(Input.igmEvent);
                    new StringBuffer().append("s_GameOverEvent:").append(Input.gameOverEvent);
                    new StringBuffer().append("s_MainMenu_cinematics:").append(Input.mainMenuCinematics);
                    new StringBuffer().append("s_Debrief_cinematics:").append(Input.debriefCinematics);
                    break;
                }
            case 114:
                {
                    byte id = GameScreen.readByte();
                    // Array initializer elements are evaluated left to right, so the seven shorts
                    // land in entries 1 to 7 in stream order, after the id in entry 0.
                    Input.configure(id, new int[]{id, GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort(), GameScreen.readShort()});
                    break;
                }
            case 120:
                {
                    int spriteIdx = GameScreen.readShort() + 16;
                    short curID_ = GameScreen.readShort();
                    short screenX = GameScreen.readShort();
                    short screenY = GameScreen.readShort();
                    byte spriteFrameid = GameScreen.readByte();
                    short spriteFrom = GameScreen.readShort();
                    short spriteTo = GameScreen.readShort();
                    short ingameShow = GameScreen.readShort();

                 	int[] param = new int[8];

                 	// param[0] is already offset into sprite slot numbering; spriteFrameid is
                 	// stored in param[4] and also used as the row index for setRowB.
                 	param[0] = spriteIdx;
                 	param[1] = curID_;
                 	param[2] = screenX;
                 	param[3] = screenY;
                 	param[4] = spriteFrameid;
                 	param[5] = spriteFrom;
                 	param[6] = spriteTo;
                 	param[7] = ingameShow;

                 	GameScreen.setRowB(param, spriteFrameid);
                    break;
                }
            case 121:
                {
                    int []btnInfoArray = new int[11];
                    btnInfoArray[0] = GameScreen.readByte();
                    btnInfoArray[1] = GameScreen.readShort();
                    btnInfoArray[2] = GameScreen.readShort();
                    btnInfoArray[3] = GameScreen.readShort();
                    btnInfoArray[4] = GameScreen.readShort();
                    btnInfoArray[5] = GameScreen.readByte();
                    btnInfoArray[6] = GameScreen.readByte();
                    btnInfoArray[7] = GameScreen.readByte();
                    btnInfoArray[8] = GameScreen.readByte();
                    btnInfoArray[9] = GameScreen.readShort();
                    btnInfoArray[10] = GameScreen.readShort();

                    // The first byte is both entry 0 and the row index passed to setRowC.
                    GameScreen.setRowC(btnInfoArray, btnInfoArray[0]);
                    break;
                }
            case 122:
                {
                    // Each type 122 record replaces gameConstants with a new array, so the last
                    // one read wins; the final entry comes from a single byte.
                    GameScreen.gameConstants = new int[11];
                    GameScreen.gameConstants[0] = GameScreen.readShort();
                    GameScreen.gameConstants[1] = GameScreen.readShort();

                    GameScreen.gameConstants[2] = GameScreen.readShort();
                    GameScreen.gameConstants[3] = GameScreen.readShort();

                    GameScreen.gameConstants[4] = GameScreen.readShort();
                    GameScreen.gameConstants[5] = GameScreen.readShort();

                    GameScreen.gameConstants[6] = GameScreen.readShort();
                    GameScreen.gameConstants[7] = GameScreen.readShort();

                    GameScreen.gameConstants[8] = GameScreen.readShort();
                    GameScreen.gameConstants[9] = GameScreen.readShort();
                    GameScreen.gameConstants[10] = GameScreen.readByte();
                    break;
                }
            // An unknown record type reads nothing past its type byte, so the following byte is
            // taken as the next record type.
            default:
                StringBuffer message = new StringBuffer();
                message.append("invalid type: ").append(recordType).append("!");
                break;
        }
    }
    // The reader is handed back before findEvent runs; startEventIndex is looked up for -1 when no
    // type 2 record was seen, or for 0 when hasStageState was true.
    GameScreen.restoreBuffer();
    GameScreen.startEventIndex = GameScreen.findEvent(startEvent);
}
}
