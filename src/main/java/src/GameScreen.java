import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    private static boolean screenFlag;
    public static int counter;
    public static int bonusCount2;
    private static boolean settingFlag = false;
    private static int tidalLevel = 0;
    public static boolean debugOverlay;
    private static StringBuffer logBuffer;
    private static int confirmToggle;
    private static int cachedX;
    public static int frameCount = 0;
    private static boolean paused = false;
    private static int markerX = 0;
    private static int markerY = 0;
    private static Image backBuffer;
    private static int bufferWidth = 80;
    private static int bufferHeight = 80;
    private static Graphics bufferGraphics;
    private static int[] bufferPixels;
    private static int[] scratchPixels;
    private static int lastEvent;
    private static int cameraX;
    private static int cameraY;
    private static boolean flagY;
    public static int musicVolume;
    private static int[] layerFlags = new int[12];
    private static Image background;
    private static int trackPriority[] = {200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100};
    public static boolean musicEnabled;
    public static boolean cheatsEnabled;
    private static boolean flagZ;
    private static Player currentPlayer;
    private static int lastKey = -1;
    private static int dropCount = 0;
    private static int currentSong = -1;
    private static int currentTrack = -1;
    private static byte mapData[][];
    private static int[] trackTypes;
    private static int focusIndex = -1;
    private static boolean actionReady;
    private static Panel cachedScreen = null;
    private static boolean cacheValid = false;
    private static Actor cachedEntity = null;
    private static byte[][] collisionMap;
    private static int tickCounter = 0;
    private static int replayChunkOffset = 0;
    private static byte[][] mapRows = null;
    public static int menuSelection = -1;
    static boolean batchActive = false;
    private static boolean hintShown = false;
    private static int tileSize = 8;
    public static PlayerCharacter gameState;
    public static boolean vibrationPending;
    public static boolean saveFlag;
    private static boolean hasLoadedSave;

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
    static void drawRotated(Actor entity, int scale, int i) {
        FloatText frameSet = entity.sprite.frameSet;
        int sequence = entity.sprite.sequenceFrame();
        int frame = entity.sprite.frame();
        int x = entity.sprite.x;
        int y = entity.sprite.y;
        int angle = 0;
        // Unscaled, unrotated frames skip the buffer and per-pixel work entirely.
        if (scale == 100 && angle == 0) {
            if (sequence != -1) frameSet.drawFrame(screen, sequence, frame, x, y, 0, 0, 0);
            else frameSet.drawFrame(screen, frame, x, y, 0, 0, 0);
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
            // Key colors go through getDisplayColor so they match what the buffer really stores on
            // low color depth displays. Comparing raw constants could miss them.
            int nullColor = bufferGraphics.getDisplayColor(0xffff00ff),
                    nullColor2 = bufferGraphics.getDisplayColor(0xffbb00bb),
                    nullColor3 = bufferGraphics.getDisplayColor(0xffb200b2);
            // The three display-mapped keys are kept in lastEvent, cameraX and cameraY. Only the
            // low 24 bits are kept, because the loop compares RGB without alpha.
            lastEvent = nullColor & 0xffffff;
            cameraX = nullColor2 & 0xffffff;
            cameraY = nullColor3 & 0xffffff;
        } else if (width > backBuffer.getWidth() || height > backBuffer.getHeight()) {
            backBuffer = Image.createImage(width, height);
            bufferGraphics = backBuffer.getGraphics();
            bufferPixels = new int[backBuffer.getWidth() * backBuffer.getHeight()];
            scratchPixels = new int[bufferPixels.length];
        }
        Image buffer = backBuffer;
        Graphics bufferGfx = bufferGraphics;
        // Fills with the magenta key so untouched pixels become transparent in the loop below.
        bufferGfx.setColor(0xffff00ff);
        bufferGfx.fillRect(0, 0, width, height);
        // Draws at -left, -top so the frame's bounding box starts at the buffer origin.
        if (sequence == -1) frameSet.drawFrame(bufferGfx, frame, -left, -top, 0, 0, 0);
        else frameSet.drawFrame(bufferGfx, sequence, frame, -left, -top, 0, 0, 0);
        if (bufferPixels == null || bufferPixels.length < width * height)
            bufferPixels = new int[width * height];
        buffer.getRGB(bufferPixels, 0, width, 0, 0, width, height);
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
                    if ((pixel & 0xffffff) == lastEvent) pixel = 0x00000000;
                    if ((pixel & 0xffffff) == cameraX || (pixel & 0xffffff) == cameraY) {
                        pixel = 0x4d000000;
                    }
                    dst[col + row * outWidth] = pixel;
                }
            }
        }
        // The frame's own offset is transformed the same way, so scaling happens about the actor
        // position, not the frame corner.
        screen.drawRGB(dst, 0, outWidth, x + (left * cosScaled - top * sinScaled >> 14) + originX,
                y + (left * sinScaled + top * cosScaled >> 14) + originY, outWidth, outHeight, true);
    }


    /**
     * Field order here is the record layout. A reader must consume the same sequence, starting
     * with the leading 6 byte, or every later field shifts.
     */
    public static void saveState() {
        byte data[] = new byte[2748];
        setBuffer(data, 0);
        writeByte(6);
        writeByte(tileSize);
        writeBoolean(musicEnabled);
        writeByte(0);
        writeBoolean(cheatsEnabled);
        writeBoolean(flagZ);
        writeBoolean(flagY);
        writeByte(musicVolume);
        writeBoolean(hintShown);
        writeBoolean(saveFlag);
        writeBoolean(hasLoadedSave);
        writeBoolean(paused);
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
        PlayerCharacter player = gameState;
        if (layerFlags == null) initSettings();
        if (layerFlags[0] == 0) layerFlags[0] = 1;
        layerFlags[6] = player.progress;
        layerFlags[5] = player.stats[1][2];
        layerFlags[4] = player.stats[0][3];
        layerFlags[3] = player.stats[0][2];
        layerFlags[7] = player.level;
        layerFlags[1] = player.statValues[3];
        layerFlags[8] = player.health;
        layerFlags[2] = player.stats[0][0];
        layerFlags[9] = player.statValues[8];
        layerFlags[10] = player.maxSpeed;
        layerFlags[11] = player.sfxVolume;
        dumpSettings();
    }

    public static void restoreState() {
        PlayerCharacter player = gameState;
        // Slot 0 of 0 means no snapshot was captured, so the player is left untouched.
        if (layerFlags[0] != 0) {
            // applyStats runs before the single fields are assigned, so the stored values override
            // whatever it sets.
            Actor.applyStats(player, layerFlags[2]);
            player.progress = layerFlags[6];
            player.stats[1][2] = layerFlags[5];
            player.stats[0][3] = layerFlags[4];
            player.stats[0][2] = layerFlags[3];
            player.level = layerFlags[7];
            player.statValues[3] = layerFlags[1];
            player.health = layerFlags[8];
            player.stats[0][0] = layerFlags[2];
            player.statValues[8] = layerFlags[9];
            player.maxSpeed = layerFlags[10];
            player.sfxVolume = layerFlags[11];
            player.updateAnimation();
            // Facing is taken from statValues[3] after updateAnimation, so it reflects the
            // restored value.
            player.facing = player.statValues[3];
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
        saveState();
    }

    /**
     * Builds a 20x12 rounded shape. Magenta becomes fully transparent, and every other pixel keeps
     * only the 0x80 alpha bit, giving half-transparent black.
     */
    private static Image createButtonImage(int i, int j, int k, int l, int i1) {
        byte iw = 20, ih = 12;
        Image img = Image.createImage(iw, ih);
        Graphics g = img.getGraphics();
        g.setColor(0xff00ff);
        g.fillRect(0, 0, iw, ih);
        g.setColor(0);
        g.fillRoundRect(0, 0, iw, ih, 18, 10);
        int rgb[] = new int[iw * ih];
        img.getRGB(rgb, 0, iw, 0, 0, iw, ih);
        for (int l1 = 0; l1 < rgb.length; l1++) {
            if ((rgb[l1] & 0xffffff) == 0xff00ff) rgb[l1] &= 0xffffff;
            else rgb[l1] &= 128 << 24;
        }

        return Image.createRGBImage(rgb, iw, ih, true);
    }

    public static void drawIconCentered(int x, int y) {
        if (background != null)
            screen.drawImage(background, x - background.getWidth() / 2, y - background.getHeight() / 2 - 1, 0);
    }


    public static void loadAssets() {
        try {
            loadResource("/F0.png");

            // Entries 0..9 of the pack become the sound clips. The length reported for each read
            // is stored as its type, and loadTrack plays type 0 as WAV and any other value as
            // MIDI.
            mapData = new byte[10][];
            trackTypes = new int[10];
            openPack("/F15.png");
            for (int i = 0; i < 10; i++) {
                mapData[i] = readEntry(i);
                trackTypes[i] = lastReadLength;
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
        int type=trackTypes[index];byte[] data=mapData[index];
        if (data == null || data.length <= 0) return;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            if (type == 0)
                currentPlayer = Manager.createPlayer(bais, "audio/x-wav"); // WAV
            else currentPlayer = Manager.createPlayer(bais, "audio/midi"); // MIDI
            currentPlayer.realize();
            bais.close();
        } catch (Exception ex) {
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
                stopPlayer();
                stopPendingPlayer();
                if (mapData == null || mapData[index] == null) return;
                if (currentPlayer != null && currentSong >= 0 && currentPlayer.getState() == 400
                        && currentSong >= 0 && (trackPriority[currentSong] > priority || currentSong == index))
                    return;
                loadTrack(index);
                if (currentPlayer == null) return;
                // A loop count of -1 repeats until stopped.
                if (loop) currentPlayer.setLoopCount(-1);
                else currentPlayer.setLoopCount(1);
                actionReady = loop;
                currentPlayer.start();
                currentSong = index;
        } else if (type == 1) {
            if (mapData == null || mapData[index] == null)
                return;
            if (currentPlayer != null && currentTrack >= 0 && currentPlayer.getState() == 400
                    && currentTrack >= 0 && (trackPriority[currentTrack] > priority || currentTrack == index)) {
                return;
            }
            // While anything is still playing, the effect is only queued in lastKey with a
            // countdown of 8 instead of cutting in.
            if (currentPlayer != null && currentPlayer.getState() == 400) {
                lastKey = index;
                dropCount = 8;
                return;
            }
            stopPlayer();
            stopPendingPlayer();
            loadTrack(index);
            if (currentPlayer == null) return;
            currentPlayer.start();
            currentTrack = index;
        }
    }

    /**
     * Action 1 turns the sound off, 2 turns it on, and 0 toggles it. Ids 0 and 2 control
     * musicEnabled and id 1 controls cheatsEnabled. Every change is saved at once.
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
                    stopPlayer();
                    stopPendingPlayer();
                    return;
                }
                if (soundId == 0) {
                    playTrack(0, 0, true);
                    return;
                }
            } else if (soundId == 1) {
                setSoundEnabled(soundId, !cheatsEnabled);
                // Switching on gives a 1500 ms vibration as feedback.
                if (cheatsEnabled) vibrate2(1500);
            }
        }
    }

    private static void setSoundEnabled(int soundId, boolean value) {
        if (soundId == 0 || soundId == 2) musicEnabled = value;
        else if (soundId == 1) cheatsEnabled = value;
        saveState();
    }

    /**
     * stopPlayer and stopPendingPlayer release the same shared currentPlayer and differ only in
     * which index and queue they clear.
     */
    public static void stopPlayer() {
        try {
            if (currentPlayer != null) {
                // A started player is stopped first, so it drops to PREFETCHED and deallocate then
                // releases its resources.
                if (currentPlayer.getState() == 400) currentPlayer.stop();
                if (currentPlayer.getState() == 300) currentPlayer.deallocate();
                currentPlayer = null;
            }
            currentSong = -1;
        } catch (Exception e) {
            currentSong = -1;
        }
    }

    public static void stopPendingPlayer() {
        lastKey = -1;
        dropCount = 0;
        try {
            if (currentPlayer != null) {
                if (currentPlayer.getState() == 400) currentPlayer.stop();
                if (currentPlayer.getState() == 300) currentPlayer.deallocate();
                currentPlayer = null;
            }
            currentTrack = -1;
        } catch (Exception e) {
            currentTrack = -1;
        }
    }

    /**
     * Remembers the playing song in focusIndex before releasing the player, so it can be resumed
     * later.
     */
    private static void pausePlayer() {
        try {
            if (musicEnabled && currentSong >= 0 && currentSong < 10 && currentPlayer != null && currentPlayer.getState() == 400)
                focusIndex = currentSong;
            stopPlayer();
            stopPendingPlayer();
        } catch (Exception e) {
            focusIndex = -1;
        }
    }


    private static void vibrate2(int durationMs) {
        Display.getDisplay(JMIDlet.instance).vibrate(durationMs);
    }

    static void setPaused(boolean onSpecialTile) {
        if (onSpecialTile) {
            vibrationPending = true;
        } else {
            vibrationPending = false;
            if (gameState != null) gameState.setState(0);
        }
    }


    private static void clearCache() {
        cachedScreen = null;
        cacheValid = false;
        cachedEntity = null;
    }


    static void setGameState(PlayerCharacter newState) {
        gameState = newState;
    }

    private static void updateEntities() {
        Actor e = Actor.listHeads[0];
        while (e != null) {
            Actor next = e.next;
            if (e.kind == 14) {
                setTileFlags(e, 0, 4, false);
            } else if (e.kind == 11 && e.sprite != null) {
                Actor a = e;
                setBlockedAt(e, a.sprite.frameSet, a.attributes[5],
                        e.getX(), e.getY(), false, 0);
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

    static void setActorFlag(Actor entity, int action, boolean forceUpdate) {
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
            entity.setX((entity.getX() >> 4) << 4);
            entity.setY((entity.getY() >> 4) << 4);
        }
        int tx = (entity.getX() + entity.bounds[0]) >> 4;
        int ty = (entity.getY() + entity.bounds[1]) >> 4;
        int right = entity.getX() + entity.bounds[0] + entity.bounds[2];
        int bot = entity.getY() + entity.bounds[1] + entity.bounds[3];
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
        tickCounter = 0;
        replayChunkOffset = 0;
        mapRows = new byte[250][];
        menuSelection = -1;
    }

}
