import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of GameScreen: runs the frame loop, keeps the off-screen buffer, maps device keys
 * to game key indices 0..20 and holds the shared text, random, maths, record store and archive
 * helpers.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Frame length the loop aims at, in ms (20 frames per second). */
    private static final int FRAME_MS = 50;

    /** Number of game key indices. */
    private static final int KEY_COUNT = 21;

    // Lifecycle and timing
    /** True between onShow (pause) and processInput (resume). */
    static boolean paused;
    /** Set by an interruption (pause). */
    static boolean interrupted;
    /** ms of the last frame. */
    static int frameTime;
    /** Frames run so far. */
    static int frameCount;
    /** State transition timer, written by GameScreen. */
    static int stateTimer;
    /** Quit flag: -1 ends the loop and the MIDlet. */
    static int screenState;

    // Screen
    /** The persistent off-screen buffer and its Graphics. */
    private static Image buffer;
    static Graphics graphics;
    /** Whole canvas. */
    static int width;
    static int height;
    /** Play area (the canvas less the 20 pixel bottom band). */
    static int screenWidth;
    static int screenHeight;

    // Keys
    /** Raw key code -> key index, and game action -> key index. */
    private static final Hashtable keyMap = new Hashtable();
    private static final Hashtable actionMap = new Hashtable();
    private static final Object keyLock = new Object();
    private static final boolean[] held = new boolean[KEY_COUNT];
    private static final boolean[] latched = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];
    /** Key index pressed since the last frame and not yet shown to the game, -1 = none. */
    static int queuedKey = -1;
    /** Key index newly pressed this frame, -1 = none. */
    private static int pressedKey = -1;

    // Text
    static String encoding = "UTF-8";
    private static String[] texts;

    // Random and maths
    private static final Random random = new Random();
    /** Angle units per full turn. */
    static int fullCircle = 256;
    /** Sine of each angle unit, 256 = 1.0. */
    private static final int[] SIN = new int[256];

    // Drawing
    private static int fillColor;
    private static boolean fillPending;
    private static int[] fillRow = new int[0];

    // Archives and images
    private static byte[] archive;
    private static int[] entryStart;
    private static int[] entryLength;
    private static int[] entryType;
    /** Type byte of the entry read last. */
    static int lastEntryType;
    private static Image[] images = new Image[0];

    static {
        for (int i = 0; i < 256; i++) {
            // Rounded to nearest: i = 32 gives sin(pi/4) * 256 = 181.02, stored as 181; i = 64
            // gives 256.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        // Default bindings. They are made here, before applyConfig can run, so the Config.ini
        // codes win over them.
        bindKey(true, UP, 1);
        bindKey(true, DOWN, 2);
        bindKey(true, LEFT, 3);
        bindKey(true, RIGHT, 4);
        bindKey(true, FIRE, 5);
        for (int i = 1; i <= 5; i++) {
            bindKey(false, -i, i);
        }
        for (int i = 0; i < 10; i++) {
            bindKey(false, '0' + i, 6 + i);
        }
        bindKey(false, '*', 16);
        bindKey(false, '#', 17);
        bindKey(false, -6, 18);
        bindKey(false, -7, 19);
    }

    private final Object midlet;
    private final Object display;
    private Thread thread;

    GameCanvas(Object midlet, Object display) {
        this.midlet = midlet;
        this.display = display;
    }

    /** Goes full screen, makes the off-screen buffer and starts the frame loop. */
    public void initialize() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        // Fallback size when the canvas reports none.
        if (width <= 0 || height <= 0) {
            width = 360;
            height = 340;
        }
        screenWidth = width;
        // The bottom 20 pixels are outside the play area.
        screenHeight = height - 20;
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
        startLoop();
    }

    /** Resume hook: shows the canvas again and lets the loop run. */
    public void processInput() {
        paused = false;
        ((Display) display).setCurrent(this);
        startLoop();
    }

    /** Pause hook. */
    public void onShow() {
        paused = true;
        interrupted = true;
    }

    /** Game logic of one frame, overridden by GameScreen. */
    public void update() {
    }

    /** Drawing of one frame into graphics, overridden by GameScreen. */
    void paint() {
    }

    private void startLoop() {
        // Only one loop thread runs; a resume while it is alive starts nothing.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** The frame loop; it ends, and ends the MIDlet, when screenState is -1. */
    public void run() {
        long last = System.currentTimeMillis();
        while (screenState != -1) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameTime = (int) (start - last);
                frameCount++;
                // Presses latched since the last frame become this frame's pressed keys.
                synchronized (keyLock) {
                    for (int i = 0; i < KEY_COUNT; i++) {
                        pressed[i] = latched[i];
                        latched[i] = false;
                    }
                    pressedKey = queuedKey;
                    queuedKey = -1;
                }
                try {
                    update();
                    paint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                repaint();
                // Waits until paint(Graphics) has copied the buffer, before the next update draws
                // into it again.
                serviceRepaints();
            }
            // last moves on while paused too, so the first frame after a pause does not count the
            // paused time.
            last = start;
            long spent = System.currentTimeMillis() - start;
            try {
                // At least 1 ms, so key events get a turn even when a frame overran.
                Thread.sleep(Math.max(1, FRAME_MS - spent));
            } catch (InterruptedException e) {
            }
        }
        ((MIDlet) midlet).notifyDestroyed();
    }

    /** Shows the off-screen buffer. */
    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- keys ----

    private int keyIndex(int keyCode) {
        // A raw key binding wins over a game action binding.
        Integer index = (Integer) keyMap.get(new Integer(keyCode));
        if (index == null) {
            try {
                // getGameAction throws IllegalArgumentException for an invalid code; such keys map
                // to -1.
                index = (Integer) actionMap.get(new Integer(getGameAction(keyCode)));
            } catch (IllegalArgumentException e) {
            }
        }
        return index == null ? -1 : index.intValue();
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0 && index < KEY_COUNT) {
            synchronized (keyLock) {
                held[index] = true;
                latched[index] = true;
                // queuedKey keeps the last press in a frame.
                queuedKey = index;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0 && index < KEY_COUNT) {
            held[index] = false;
        }
    }

    /** Binds a raw key code (or a game action when gameAction is true) to a key index. */
    static void bindKey(boolean gameAction, int code, int index) {
        (gameAction ? actionMap : keyMap).put(new Integer(code), new Integer(index));
    }

    /** Binds the Config.ini [KEY] codes: key "i" holds the code of index i, 0 = none. */
    static void applyConfig() {
        for (int i = 0; i < KEY_COUNT; i++) {
            int code = JYWrapper.configLoader.getInt("KEY", "" + i);
            if (code != 0) {
                bindKey(false, code, i);
            }
        }
    }

    /**
     * Key pressed since the last frame (true for one update). The player's state machine needs it
     * so: a fresh direction (isKeyDown) only turns, a held one (isKeyPressed) walks.
     */
    static boolean isKeyDown(int index) {
        return pressed[index];
    }

    /** Key held now, or pressed since the last frame. */
    static boolean isKeyPressed(int index) {
        return held[index] || pressed[index];
    }

    /** Index of the key newly pressed this frame, -1 if none. */
    static int getKey() {
        return pressedKey;
    }

    /** Drops the presses of this frame and those not yet shown. */
    static void clearKeys() {
        synchronized (keyLock) {
            for (int i = 0; i < KEY_COUNT; i++) {
                pressed[i] = false;
                latched[i] = false;
            }
            pressedKey = -1;
            queuedKey = -1;
        }
    }

    // ---- text ----

    /** Loads the text table (u16 count, then u16 length + bytes in encoding per string). */
    static void loadTexts(String name) throws IOException {
        byte[] data = readAll(name);
        // Big-endian u16.
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        String[] table = new String[count];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            int length = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
            // length counts bytes, not characters.
            table[i] = new String(data, pos + 2, length, encoding);
            pos += 2 + length;
        }
        texts = table;
    }

    /** Text id, or "" when there is none. */
    static String getText(int id) {
        if (texts == null || id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    /** The template followed by the argument. */
    static String combineText(String template, String arg) {
        return template + arg;
    }

    // ---- random and maths ----

    /** Random value in [lo, hi). */
    static int randomInt(int lo, int hi) {
        // nextInt needs a positive bound, so an empty or reversed range returns lo. For (3, 6) the
        // values are 3, 4 or 5.
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    /** Random value in [lo, hi]. */
    static int randomRange(int lo, int hi) {
        return randomInt(lo, hi + 1);
    }

    static int nextRandom() {
        return random.nextInt();
    }

    static void seedRandom(long seed) {
        random.setSeed(seed);
    }

    /** Sine of a (fullCircle units per turn), 256 = 1.0. */
    static int sin(int a) {
        // Masking wraps any angle, negative ones too, since the table holds exactly 256 entries.
        return SIN[a & 255];
    }

    static int cos(int a) {
        // Cosine is the sine a quarter turn (64 units) later.
        return SIN[(a + 64) & 255];
    }

    /** Angle of (x, y) counter-clockwise from +x, 0..255 per turn. */
    static int atan2(int x, int y) {
        // Longs so that Math.abs of Integer.MIN_VALUE stays positive.
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // octant only covers ratios up to 1 (0..32 units), so steeper vectors are mirrored about
        // 45 degrees. For (1, 2), octant(1, 2) is 19 and the angle is 64 - 19 = 45.
        int a = ay <= ax ? octant(ay, ax) : 64 - octant(ax, ay);
        // Reflect into the right quadrant. For (-1, -1), a goes from 32 to 96 and then to 160,
        // which is 225 degrees.
        if (x < 0) {
            a = 128 - a;
        }
        if (y < 0) {
            a = 256 - a;
        }
        // Wraps 256 to 0, e.g. for (100, -1) where octant gives 0.
        return a & 255;
    }

    /** The angle 0..32 whose tangent is nearest to n / d (n <= d, d > 0). */
    private static int octant(long n, long d) {
        int a = 0;
        // Step on while n/d lies past the midpoint of tan(a) and tan(a + 1).
        while (a < 32 && (SIN[a] * 65536L / SIN[64 - a] + SIN[a + 1] * 65536L / SIN[63 - a]) * d < 131072L * n) {
            a++;
        }
        return a;
    }

    /** Integer square root. */
    static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // Newton steps from above until they stop shrinking. For v = 10 the values are 10, 5, 3,
        // 3, so the result is 3.
        long r = v;
        long next = (r + 1) >> 1;
        while (next < r) {
            r = next;
            next = (r + v / r) >> 1;
        }
        return (int) r;
    }

    /** Fixed point (8 fractional bits) to whole pixels. */
    static int fromFixed(int v) {
        // Arithmetic shift rounds toward minus infinity: -1 gives -1, not 0.
        return v >> 8;
    }

    /** True if the rectangles (left, top, right, bottom) overlap. */
    static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Edges are exclusive, so rectangles that only touch do not overlap.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    // ---- drawing ----

    /** Fills with g's colour, or once with the pending ARGB colour of setFillColor. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (!fillPending) {
            g.fillRect(x, y, w, h);
            return;
        }
        // The pending colour is used up even when nothing is drawn.
        fillPending = false;
        if (w <= 0 || h <= 0) {
            return;
        }
        // The host's drawRGB copies pixels without blending, so the rectangle is mixed with the
        // buffer here; it is first cut to the buffer.
        w = Math.min(x + w, buffer.getWidth()) - Math.max(x, 0);
        h = Math.min(y + h, buffer.getHeight()) - Math.max(y, 0);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (w <= 0 || h <= 0) {
            return;
        }
        // Shared scratch buffer; it only grows.
        if (fillRow.length < w * h) {
            fillRow = new int[w * h];
        }
        int a = fillColor >>> 24;
        buffer.getRGB(fillRow, 0, w, x, y, w, h);
        for (int i = w * h - 1; i >= 0; i--) {
            int p = fillRow[i];
            // a = 255 gives the fill colour, a = 0 keeps the buffer pixel; the result is always
            // opaque. With a = 128, a red of 255 over a fill red of 0 gives 127.
            fillRow[i] = 0xff000000
                    | ((p >> 16 & 255) * (255 - a) + (fillColor >> 16 & 255) * a) / 255 << 16
                    | ((p >> 8 & 255) * (255 - a) + (fillColor >> 8 & 255) * a) / 255 << 8
                    | ((p & 255) * (255 - a) + (fillColor & 255) * a) / 255;
        }
        g.drawRGB(fillRow, 0, w, x, y, w, h, false);
    }

    /** Sets an ARGB colour for the next fillRect. */
    static void setFillColor(int argb) {
        fillColor = argb;
        fillPending = true;
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Outlines a rectangle on graphics in its current colour. */
    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** Circle of radius r around (cx, cy) in the colour argb. */
    static void drawCircle(Graphics g, int cx, int cy, int r, int argb) {
        // The alpha of argb is dropped.
        g.setColor(argb & 0xFFFFFF);
        g.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
    }

    static void beginEffect(int id, boolean b) {
    }

    static void endEffect(int id, boolean b) {
    }

    /**
     * The host's drawRGB neither clips nor blends (it stores the pixels as they are and throws off
     * the image), so, as in fillRect, the pixels are cut to the clip and the buffer and, with
     * processAlpha, mixed with the buffer here.
     */
    static void drawRgb(Graphics g, int[] argb, int offset, int scanlength, int x, int y, int w, int h,
            boolean processAlpha, boolean b, int i) {
        // The drawn area is the rectangle cut to both the clip and the buffer.
        int left = Math.max(x, Math.max(g.getClipX(), 0));
        int top = Math.max(y, Math.max(g.getClipY(), 0));
        int cw = Math.min(x + w, Math.min(g.getClipX() + g.getClipWidth(), buffer.getWidth())) - left;
        int bottom = Math.min(y + h, Math.min(g.getClipY() + g.getClipHeight(), buffer.getHeight()));
        if (cw <= 0 || bottom <= top) {
            return;
        }
        if (fillRow.length < cw) {
            fillRow = new int[cw];
        }
        // One row at a time, so fillRow needs only cw entries.
        for (int j = top; j < bottom; j++) {
            buffer.getRGB(fillRow, 0, cw, left, j, cw, 1);
            for (int k = 0; k < cw; k++) {
                // The source index moves by the columns and rows cut off at the left and top.
                int c = argb[offset + (j - y) * scanlength + left - x + k];
                // Without processAlpha the source is copied as opaque.
                int a = processAlpha ? c >>> 24 : 255;
                int p = fillRow[k];
                fillRow[k] = 0xff000000
                        | ((p >> 16 & 255) * (255 - a) + (c >> 16 & 255) * a) / 255 << 16
                        | ((p >> 8 & 255) * (255 - a) + (c >> 8 & 255) * a) / 255 << 8
                        | ((p & 255) * (255 - a) + (c & 255) * a) / 255;
            }
            g.drawRGB(fillRow, 0, cw, left, j, cw, 1, false);
        }
    }

    // ---- record store ----

    /** Record 1 of the store name, or null. */
    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Creates or overwrites record 1 of the store name. */
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // The first record added to a store gets id 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- resources and archives ----

    static InputStream openResource(String name) {
        return GameCanvas.class.getResourceAsStream(name);
    }

    /** The whole resource. */
    private static byte[] readAll(String name) {
        InputStream in = openResource(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Makes name the current archive (u16 count, count x {u8 type, s32 length}, then the data). */
    static void openArchive(String name) {
        byte[] data = readAll(name);
        int count = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        entryStart = new int[count];
        entryLength = new int[count];
        entryType = new int[count];
        // Data starts after the count and the 5-byte headers; with 3 entries it starts at 17.
        int start = 2 + count * 5;
        for (int i = 0; i < count; i++) {
            int p = 2 + i * 5;
            entryType[i] = data[p] & 0xFF;
            entryLength[i] = (data[p + 1] & 0xFF) << 24 | (data[p + 2] & 0xFF) << 16
                    | (data[p + 3] & 0xFF) << 8 | data[p + 4] & 0xFF;
            entryStart[i] = start;
            start += entryLength[i];
        }
        archive = data;
    }

    /** A copy of entry i of the current archive; lastEntryType becomes its type. */
    static byte[] readArchiveEntry(int i) {
        byte[] entry = new byte[entryLength[i]];
        // A copy, so the entry survives closeArchive.
        System.arraycopy(archive, entryStart[i], entry, 0, entry.length);
        lastEntryType = entryType[i];
        return entry;
    }

    static void closeArchive() {
        archive = null;
        entryStart = null;
        entryLength = null;
        entryType = null;
    }

    // ---- images ----

    /** Puts the PNG entries from..to of the archive name into image slots from..to. */
    static void loadImages(String name, int from, int to) {
        openArchive(name);
        // Grows the slots to to + 1 and keeps the old images.
        if (images.length <= to) {
            Image[] grown = new Image[to + 1];
            System.arraycopy(images, 0, grown, 0, images.length);
            images = grown;
        }
        for (int i = from; i <= to; i++) {
            images[i] = Image.createImage(archive, entryStart[i], entryLength[i]);
        }
        // The archive opened here replaced any current one, so afterwards none is open.
        closeArchive();
    }

    static void loadImage(String name, int slot) {
        loadImages(name, slot, slot);
    }
}
