import java.io.File;
import java.lang.reflect.Field;

/**
 * Starts the game's MIDlet (JYWrapper) in MicroEmulator's headless device inside the test JVM and
 * drives it as a player does: device key codes go to the game canvas, and the tests read the
 * game's state. Surefire gives each test class a JVM of its own, so each class plays one game.
 */
final class GameDriver {

    /** Key codes of the host device. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set on the first call only, so the emulator starts once per JVM and later calls just wait
     * for the main menu.
     */
    private static boolean started;

    private GameDriver() {
    }

    /** Starts the MIDlet once, with an empty record store, and waits for the main menu. */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // A temp file is made, deleted and made again as a directory, which gives a fresh,
            // empty home for each JVM.
            File home = File.createTempFile("game", "home");
            home.delete();
            home.mkdirs();
            // This must be set before Headless.main, so the game's record store starts empty.
            System.setProperty("user.home", home.getPath());
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "340",
                    "--propertiesjad", "src/main/jad/game.jad", "JYWrapper"});
        }
        // Runs on every call, not just the first, so a test that left the menu can call start() to
        // wait until it is back.
        waitFor("the main menu", () -> state() == 6 && Actor.layerHeads[1] != null && GameScreen.loadPhase == 5, 20000);
    }

    /** From the main menu, plays map 0 and waits until the player stands in the first scene. */
    static void playMap0() throws Exception {
        start();
        press(FIRE);
        // Map 0 counts as loaded only when all three hold, and the five frames after it let the
        // scene run before the test reads it.
        waitFor("map 0", () -> state() == 4 && GameScreen.activePlayer != null && GameScreen.loadPhase == 5, 20000);
        frames(5);
    }

    static int state() {
        // currentState is read by reflection. A field of another type fails the cast here.
        return ((Integer) get(GameScreen.class, "currentState")).intValue();
    }

    /** A static field of a game class, private ones included. */
    static Object get(Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            // A missing field or failed access fails the test; get never returns null for it.
            throw new AssertionError(e);
        }
    }

    /** Presses a key for one frame (shorter than the menu's key repeat) and lets two frames pass. */
    static void press(int keyCode) throws Exception {
        // The two frames after the release let the game act on the key before the caller checks
        // anything.
        hold(keyCode, 1);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int keyCode, int frameCount) throws Exception {
        JMIDlet.gameController.keyPressed(keyCode);
        frames(frameCount);
        JMIDlet.gameController.keyReleased(keyCode);
    }

    /** The device key of a game key index: 6..15 the digits, 16 '*', 17 '#'. */
    static int deviceKey(int index) {
        // Index 6 gives '0' and 15 gives '9'. Indices outside 6..17 give other characters, such as
        // 5 giving '/'.
        return index == 16 ? '*' : index == 17 ? '#' : '0' + index - 6;
    }

    /** Types the keys from..to-1 of a key sequence, given as game key indices. */
    static void type(int[] sequence, int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            press(deviceKey(sequence[i]));
        }
    }

    /** Types the whole key sequence that the game keeps in the named GameScreen array. */
    static void typeCode(String name) throws Exception {
        int[] sequence = (int[]) get(GameScreen.class, name);
        type(sequence, 0, sequence.length);
    }

    /** Holds a key until the condition holds, as a player walks up to something. */
    static void walk(int keyCode, Condition until, String what) throws Exception {
        // The release sits in finally, so a timed-out walk never leaves the key held for the next
        // test.
        JMIDlet.gameController.keyPressed(keyCode);
        try {
            waitFor(what, until, 8000);
        } finally {
            JMIDlet.gameController.keyReleased(keyCode);
        }
        frames(2);
    }

    /**
     * Moves the menu cursor down onto the item with this id. Each tap is held for one frame only:
     * held longer than Input.repeatDelay (104 ms), the cursor moves again, as a player holding the
     * key sees.
     */
    static void select(int itemId) throws Exception {
        // At most 30 taps. The cursor is compared by equals with the item findItem returns.
        for (int i = 0; i < 30 && !get(Input.class, "cursor").equals(Input.findItem(itemId)); i++) {
            hold(DOWN, 1);
            frames(2);
        }
        if (!get(Input.class, "cursor").equals(Input.findItem(itemId))) {
            throw new AssertionError("cursor not on item " + itemId);
        }
    }

    /** Moves the menu cursor onto the item with this id and fires it. */
    static void choose(int itemId) throws Exception {
        select(itemId);
        press(FIRE);
    }

    /** Waits for the purchase prompt (the SDK stand-in, which answers unpaid) and closes it with a key. */
    static void closePurchasePrompt() throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(JYWrapper.wrapperInstance);
        // The key goes straight to the SplashScreen, not through the game controller.
        waitFor("the purchase prompt", () -> display.getCurrent() instanceof SplashScreen, 5000);
        ((SplashScreen) display.getCurrent()).keyPressed(FIRE);
    }

    /** Waits until the game has run this many more frames. */
    static void frames(int count) throws Exception {
        // Counted from the frame number now, so the wait is relative. A stalled loop does not fail
        // the test.
        int end = GameCanvas.frameCount + count;
        // Each frame gets 200 ms plus 2 s overall, so 5 frames wait at most 3 s before returning.
        long limit = System.currentTimeMillis() + 200L * count + 2000;
        while (GameCanvas.frameCount < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms for the condition, and fails the test with what was awaited otherwise. */
    static void waitFor(String what, Condition condition, int ms) throws Exception {
        long limit = System.currentTimeMillis() + ms;
        // The condition is checked before the time limit, so one that already holds returns at
        // once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }
}
