import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings changed in the menu (Vibration, maps unlocked) are saved in the "CST" record and read by
 * the next start of the MIDlet (a second JVM on the same file record store); Continue runs its event
 * once a map is unlocked, and the unpaid full-version prompt ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuProgressTest {

    /**
     * This flag is separate from GameDriver's. This start keeps the records in files ("--rms
     * file") and does not set user.home itself.
     */
    private static boolean started;

    /** Starts the MIDlet with its records in files under user.home and waits for the main menu. */
    static void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "340",
                    "--propertiesjad", "src/main/jad/game.jad", "--rms", "file", "JYWrapper"});
        }
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == 6 && Actor.layerHeads[1] != null && GameScreen.loadPhase == 5, 20000);
    }

    /** The second start: prints the settings record and the unlocked maps state 1 read from it. */
    public static void main(String[] args) throws Exception {
        try {
            start();
            // The parent test reads the last line that starts with "CST ". musicVolume is printed
            // as "maps".
            System.out.println("CST " + Arrays.toString(GameCanvas.loadRecord("CST")) + " maps " + GameScreen.musicVolume);
        } finally {
            // The exit is in finally, so the child always ends and the parent's read loop reaches
            // end of stream.
            System.exit(0);
        }
    }

    @Test
    public void a_vibrationSetInTheMenuIsSavedAndReadAtTheNextStart() throws Exception {
        // A fresh home, set before the first start, is shared with the second JVM through
        // -Duser.home.
        File home = File.createTempFile("game", "home");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        start();
        GameDriver.choose(MenuTest.VIBRATION);
        GameDriver.typeCode("keySeqA");
        // Wait until the record store holds 5 at offset 7, so the saved bytes include the unlock.
        GameDriver.waitFor("the maps unlocked by the menu cheat", () -> MenuTest.cst(7) == 5, 3000);
        byte[] saved = GameCanvas.loadRecord("CST");
        assertEquals("vibration on", 1, saved[4]);

        // This uses the same java, classpath and home, and runs main() of this class as the second
        // start.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "MenuProgressTest")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        String line, read = null;
        // Reads until the child exits and closes its output, keeping the last CST line.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("CST ")) {
                read = line;
            }
        }
        // The second start must read back exactly the bytes the first one saved, with 5 maps.
        assertEquals("CST " + Arrays.toString(saved) + " maps 5", read);
    }

    @Test
    public void b_continueToTheNextMapAsksForTheFullVersionAndUnpaidTheGameEnds() throws Exception {
        // Runs after test a in the same JVM (name order), so start() only waits for the menu.
        start();
        GameDriver.typeCode("keySeqA");
        GameDriver.waitFor("the maps unlocked by the menu cheat", () -> GameScreen.musicVolume == 5, 3000);
        GameDriver.choose(MenuTest.CONTINUE);
        // Map 1 is not map 0: the purchase prompt comes first, and a key on the unpaid prompt ends the game.
        GameDriver.closePurchasePrompt();
        assertEquals("4", Pointer.pendingCommand);
        GameDriver.waitFor("the game's end", () -> GameCanvas.screenState == -1, 3000);
        // The pause gives a late map load time to show before the check.
        Thread.sleep(300);
        assertTrue("map 1 never loads", GameDriver.state() != 4 && GameScreen.activePlayer == null);
    }
}
