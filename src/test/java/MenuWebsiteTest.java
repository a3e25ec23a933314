import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Website item: the request goes to the host (which only logs it), then the game saves and ends. */
public class MenuWebsiteTest {

    @Test
    public void websiteHandsTheAddressToTheHostAndEndsTheGame() throws Exception {
        GameDriver.start();
        GameDriver.select(MenuTest.WEBSITE);
        // Pressed only: the game ends before a release would be seen.
        JMIDlet.gameController.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the game loop to end", () -> GameCanvas.screenState == -1, 3000);
        // Captured after the end is seen. An unchanged count 300 ms later shows the loop has
        // stopped.
        int frames = GameCanvas.frameCount;
        Thread.sleep(300);
        assertEquals("no frame after the end", frames, GameCanvas.frameCount);
    }
}
