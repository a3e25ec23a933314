/*
 * One game runs through all four tests in name order, and each test starts where the last one
 * stopped. The first two open the pause menu and then quit to the main menu. The third quits from
 * inside an arena and then starts a new game, which the fourth test goes on playing. Pausing is
 * done either with the right soft key or through interrupt, which calls pauseApp and then startApp
 * on the MIDlet. After each quit, quit checks that the main menu has no scene tile layer under it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu (page 200 of state 6): the right soft key or pauseApp/startApp opens it; Quit leaves
 * no scene behind in the menu or the next game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static void waitForPauseMenu() throws Exception {
        // The wait also needs hasEvent to be false, so the keys that follow go to the open menu
        // and not to an event that is still running.
        GameDriver.waitFor("the pause menu", () -> GameDriver.state() == 6 && Input.resultScreenId == 200
                && !GameScreen.hasEvent(), 5000);
    }

    private static void interrupt() {
        // These two calls run back to back, the way the host pauses and resumes an app.
        JYWrapper.wrapperInstance.pauseApp();
        JYWrapper.wrapperInstance.startApp();
    }

    /** Quit: the second item of the pause menu returns to the main menu. */
    private static void quit() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        waitForPauseMenu();
        // The cursor starts on the first item, Resume (see bPauseAndResume), so one DOWN moves it
        // to Quit.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Both a cleared player and result screen 103 must show before start() checks that the
        // main menu has fully loaded.
        GameDriver.waitFor("the main menu", () -> GameScreen.activePlayer == null && Input.resultScreenId == 103, 5000);
        GameDriver.start();
        // Zero columns in layer 0 means the quit scene's tiles were cleared.
        assertEquals("no scene tiles under the menu", 0, Panel.getLayerCols(0));
    }

    @Test
    public void aStaleInterruptionDoesNotPauseTheNextGame() throws Exception {
        GameDriver.start();
        // After this call, ten frames in state 4 show that the pause asked for in the menu did not
        // reach the game.
        interrupt();                            // in the main menu: nothing to pause
        GameDriver.playMap0();
        GameDriver.frames(10);
        assertEquals(4, GameDriver.state());
        quit();
    }

    @Test
    public void bPauseAndResumeKeepTheScene() throws Exception {
        GameDriver.playMap0();
        PlayerCharacter player = GameScreen.activePlayer;
        int x = player.posX;
        int y = player.posY;
        // Pass 0 pauses with the soft key and pass 1 with interrupt; both must keep the same
        // player and stage 0 and leave its raw position unchanged.
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                GameDriver.press(GameDriver.SOFT_RIGHT);
            } else {
                interrupt();
            }
            waitForPauseMenu();
            GameDriver.press(GameDriver.FIRE);  // Resume
            GameDriver.waitFor("the game again", () -> GameDriver.state() == 4 && !GameScreen.hasEvent(), 5000);
            assertSame(player, GameScreen.activePlayer);
            assertEquals(0, GameScreen.m_stageIndex);
            assertEquals(x, player.posX);
            assertEquals(y, player.posY);
        }
        quit();
    }

    @Test
    public void cQuittingWhileAnArenaHoldsLeavesTheNextGameFree() throws Exception {
        GameDriver.playMap0();
        // A door and a walk lead on until focusObject is set, which the wait treats as the arena
        // holding.
        DoorTest.goThroughDoor(440, 472, GameDriver.RIGHT, 1);
        GameDriver.walk(GameDriver.RIGHT, () -> DoorTest.player().getPixelX() >= 240, "the gap");
        GameDriver.walk(GameDriver.DOWN, () -> GameScreen.focusObject != null, "the arena");
        quit();
        assertEquals(null, GameScreen.focusObject);
        // This game is left running for the next test.
        GameDriver.playMap0();
        int y = DoorTest.player().getPixelY();
        GameDriver.hold(GameDriver.UP, 10);
        assertTrue("walks up from y " + y, DoorTest.player().getPixelY() < y);
    }

    @Test
    public void dADialogWhoseCallbackIsTheFirstStoredEventRunsItWhenClosed() throws Exception {
        // the pause event 1000 is stored first, at index 0
        assertEquals(0, GameScreen.findEvent(1000));
        GameScreen.enqueueDialog(250, 0, -1, -1);
        GameDriver.waitFor("the dialog", () -> ScriptTest.intField("queueStep") == 2, 5000);
        GameDriver.press(GameDriver.FIRE);
        waitForPauseMenu();
    }
}
