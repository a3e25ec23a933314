import javax.microedition.lcdui.Graphics;

/**
 * Plays an animation of a sprite at a screen position. The static part holds the tile layers
 * 0-4 of the stage (layer 4 is the collision layer); tiles are 16 px.
 */
public class Panel {

    private static final int TILE = 16;
    private static final int LAYERS = 5;
    /**
     * Each per-layer array is indexed by layer 0..4; another layer index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] layerCols = new int[LAYERS];
    private static int[] layerRows = new int[LAYERS];
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerFlags = new byte[LAYERS][];
    private static FloatText[] layerSheets = new FloatText[LAYERS];
    private static int[] scrollX = new int[LAYERS];
    private static int[] scrollY = new int[LAYERS];

    /** The sprite being played. */
    FloatText sprite;
    /** Screen position in px. */
    int x;
    int y;
    /**
     * Animation -1 is none; elapsed is the ms spent in the current step; loops counts the plays
     * left.
     */
    private int animation = -1;
    private int step;
    private int elapsed;
    private int loops;
    private boolean finished;

    public void setSprite(FloatText sprite) {
        this.sprite = sprite;
    }

    public FloatText getSprite() {
        return sprite;
    }

    /** Starts animation anim; loops -1 = forever, n = n times. Without restart a running anim goes on. */
    public void setAnimation(int anim, int loops, boolean restart) {
        // The same animation without restart keeps its step, time and loop count.
        if (!restart && anim == animation) {
            return;
        }
        animation = anim;
        this.loops = loops;
        step = 0;
        elapsed = 0;
        // An animation with no steps, or no sprite, is finished at once.
        finished = getFrameCount() == 0;
    }

    public void setAnimation(int anim, int loops) {
        setAnimation(anim, loops, true);
    }

    /** Current animation, -1 when none. */
    public int getAnimation() {
        return animation;
    }

    /** Current step of the animation. */
    public int getFrame() {
        return step;
    }

    /** Number of steps of the current animation. */
    public int getFrameCount() {
        return sprite == null ? 0 : sprite.stepCount(animation);
    }

    /** True once a counted animation has played its last step. */
    public boolean isFinished() {
        return finished;
    }

    /** Advances the animation by ms milliseconds. */
    public void update(int ms) {
        // Nothing advances once finished or with no steps to play.
        if (finished || getFrameCount() == 0) {
            return;
        }
        elapsed += ms;
        int duration;
        // Durations are at least 1 ms, so a zero duration cannot loop forever. One large ms can
        // pass several steps, e.g. 100 ms steps and 250 ms advance two steps and keep 50.
        while (!finished && elapsed >= (duration = Math.max(1, sprite.stepDuration(animation, step)))) {
            elapsed -= duration;
            if (step + 1 < getFrameCount()) {
                step++;
            } else if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
                finished = true;
            }
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current step at (x, y) on GameCanvas.graphics. */
    public void draw() {
        if (sprite != null) {
            sprite.drawFrame(GameCanvas.graphics, animation, step, x, y, 0, 0, 0);
        }
    }

    /** Translucency (63) or opaque (-1); flat rectangles are always drawn opaque. */
    public void setAlpha(int alpha) {
    }

    // ---- tile layers ----

    /** dims: u16 cols, u16 rows; indices: tile indices (0xFF empty); attributes: tile attributes; both row-major. */
    public static void loadLayer(int layer, byte[] dims, byte[] indices, byte[] attributes, FloatText tiles, int p, int tileSize, int i, int j) {
        // Big-endian u16, e.g. bytes 0x01 0x2C give 300 columns.
        layerCols[layer] = ((dims[0] & 0xFF) << 8) | (dims[1] & 0xFF);
        layerRows[layer] = ((dims[2] & 0xFF) << 8) | (dims[3] & 0xFF);
        // The arrays are stored, not copied; later changes to them show in the layer.
        layerTiles[layer] = indices;
        layerFlags[layer] = attributes;
        layerSheets[layer] = tiles;
    }

    public static void releaseLayer(int layer) {
        layerCols[layer] = 0;
        layerRows[layer] = 0;
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        layerSheets[layer] = null;
    }

    /** Tile index at column x, row y; -1 when empty or outside. */
    public static int getTile(int layer, int x, int y) {
        // A layer never loaded has 0 columns and rows, so every position is outside.
        if (x < 0 || y < 0 || x >= layerCols[layer] || y >= layerRows[layer]) {
            return -1;
        }
        // The byte is read unsigned; 0xFF marks an empty cell, so tile indices run 0..254.
        int tile = layerTiles[layer][y * layerCols[layer] + x] & 0xFF;
        return tile == 0xFF ? -1 : tile;
    }

    /** Attributes at column x, row y: 1 mirror X, 2 flip Y. */
    public static int getTileFlags(int layer, int x, int y) {
        if (x < 0 || y < 0 || x >= layerCols[layer] || y >= layerRows[layer]) {
            return 0;
        }
        return layerFlags[layer][y * layerCols[layer] + x] & 0xFF;
    }

    /** Height in tiles. */
    public static int getLayerRows(int layer) {
        return layerRows[layer];
    }

    /** Width in tiles. */
    public static int getLayerCols(int layer) {
        return layerCols[layer];
    }

    /** Width in px. */
    public static int getWidth(int layer) {
        return layerCols[layer] * TILE;
    }

    /** Height in px. */
    public static int getHeight(int layer) {
        return layerRows[layer] * TILE;
    }

    /** Scrolls a layer to the pixel position (x, y) of the view. */
    public static void setScroll(int layer, int x, int y) {
        scrollX[layer] = x;
        scrollY[layer] = y;
    }

    public static int getScrollX(int layer) {
        return scrollX[layer];
    }

    public static int getScrollY(int layer) {
        return scrollY[layer];
    }

    /**
     * Draws the loaded layer `only`, scrolled, moved by (x, y), within the clip of g: layer 3 is
     * drawn over the actors while the player is outside every region. Tiles of layers 0-2 redrawn
     * over actors are left to GameScreen.drawTiles.
     */
    public static void drawLayer(Graphics g, int x, int y, int only) {
        // The loop runs once, for layer only.
        for (int layer = only; layer <= only; layer++) {
            FloatText sheet = layerSheets[layer];
            // A released or never loaded layer draws nothing.
            if (sheet == null || layerTiles[layer] == null) {
                continue;
            }
            int left = x - scrollX[layer];
            int top = y - scrollY[layer];
            // Only tiles under the clip are drawn. Clip x 0, width 176 and left -40 give columns
            // 2..13 (216 / 16 = 13); negative results clamp to 0.
            int col0 = Math.max(0, (g.getClipX() - left) / TILE);
            int row0 = Math.max(0, (g.getClipY() - top) / TILE);
            int col1 = Math.min(layerCols[layer] - 1, (g.getClipX() + g.getClipWidth() - left) / TILE);
            int row1 = Math.min(layerRows[layer] - 1, (g.getClipY() + g.getClipHeight() - top) / TILE);
            for (int row = row0; row <= row1; row++) {
                for (int col = col0; col <= col1; col++) {
                    int tile = getTile(layer, col, row);
                    if (tile < 0) {
                        continue;
                    }
                    int flags = getTileFlags(layer, col, row);
                    int tx = left + col * TILE;
                    int ty = top + row * TILE;
                    // Sheets of type 0 draw tiles with the flags; others draw frames, anchored one
                    // tile further along each flipped axis.
                    if (sheet.getType() == 0) {
                        sheet.drawTile(g, tile, tx, ty, flags);
                    } else {
                        sheet.drawFrame(g, tile, (flags & 1) != 0 ? tx + TILE : tx, (flags & 2) != 0 ? ty + TILE : ty, flags, 0, 0);
                    }
                }
            }
        }
    }

    /** Draws the ground layers 0-2 on g, under the actors (GameScreen.drawGroundLayers); null: nothing. */
    public static void drawGroundLayers(Graphics g, int a, int b, int c) {
        // Layers 0, 1 and 2 are drawn in order, each over the one before.
        for (int layer = 0; g != null && layer < 3; layer++) {
            drawLayer(g, 0, 0, layer);
        }
    }

    public static void setPanelMode(int mode) {
    }

    public static void setPanelFlags(int flags) {
    }

    public static void setChannel(int channel, boolean enabled) {
    }
}
