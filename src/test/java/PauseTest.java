import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu (page 200 of state 6): the right soft key or pauseApp/startApp opens it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static void waitForPauseMenu() throws Exception {
        GameDriver.waitFor("the pause menu", () -> GameDriver.state() == 6 && Input.resultScreenId == 200
                && !GameScreen.hasEvent(), 5000);
    }

    private static void interrupt() {
        JYWrapper.wrapperInstance.pauseApp();
        JYWrapper.wrapperInstance.startApp();
    }

    /** Quit: the second item of the pause menu returns to the main menu. */
    private static void quit() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        waitForPauseMenu();
        String ids=""; for (Actor a = Actor.layerHeads[1]; a != null; a = a.next) ids += a.id + ","; System.out.println("DBG ids=" + ids + " rs=" + Input.resultScreenId + " eh=" + Input.eventHandled + " ma=" + Input.menuActive);
        System.out.println("DBG before down cursor=" + GameDriver.get(Input.class, "cursor") + " ev=" + GameScreen.hasEvent() + " busy=" + GameScreen.isBusy()+" frames="+GameCanvas.frameCount);
        GameDriver.press(GameDriver.DOWN);
        System.out.println("DBG after down cursor=" + GameDriver.get(Input.class, "cursor") + " state=" + GameDriver.state()+" frames="+GameCanvas.frameCount+" paused="+GameCanvas.paused);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the main menu", () -> GameScreen.gameState == null && Input.resultScreenId == 103, 5000);
        GameDriver.start();
    }

    @Test
    public void aStaleInterruptionDoesNotPauseTheNextGame() throws Exception {
        GameDriver.start();
        System.out.println("DBG a0 st=" + GameDriver.state()+" frames="+GameCanvas.frameCount);
        interrupt();                            // in the main menu: nothing to pause
        System.out.println("DBG a1 st=" + GameDriver.state()+" frames="+GameCanvas.frameCount);
        GameDriver.playMap0();
        System.out.println("DBG a2 st=" + GameDriver.state()+" frames="+GameCanvas.frameCount);
        GameDriver.frames(10);
        System.out.println("DBG a3 st=" + GameDriver.state()+" frames="+GameCanvas.frameCount+" rs="+Input.resultScreenId);
        assertEquals(4, GameDriver.state());
        quit();
    }

    @Test
    public void bPauseAndResumeKeepTheScene() throws Exception {
        GameDriver.playMap0();
        PlayerCharacter player = GameScreen.gameState;
        int x = player.posX;
        int y = player.posY;
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                GameDriver.press(GameDriver.SOFT_RIGHT);
            } else {
                interrupt();
            }
            waitForPauseMenu();
            GameDriver.press(GameDriver.FIRE);  // Resume
            GameDriver.waitFor("the game again", () -> GameDriver.state() == 4 && !GameScreen.hasEvent(), 5000);
            assertSame(player, GameScreen.gameState);
            assertEquals(0, GameScreen.m_stageIndex);
            assertEquals(x, player.posX);
            assertEquals(y, player.posY);
        }
        quit();
    }
}
