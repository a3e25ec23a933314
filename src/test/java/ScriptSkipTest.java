/*
 * Runs in a JVM of its own: it starts map 0, enters the cut-scene of trigger 60 through
 * ScriptTest's walk, and presses the left soft key while the event runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key skips the skippable cut-scene of trigger 60 (see ScriptTest) to its end. */
public class ScriptSkipTest {

    @Test
    public void theLeftSoftKeyRunsTheCutSceneToItsEndWithoutDialogs() throws Exception {
        GameDriver.playMap0();
        ScriptTest.walkIntoTheCutScene();
        // Twenty frames into the event, it must still be running.
        GameDriver.frames(20);
        assertTrue(GameScreen.hasEvent());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertFalse("the event has ended", GameScreen.hasEvent());
        assertFalse("its dialog and choice are dropped", GameScreen.isBusy());
        Actor guard = Actor.findById0(30);
        // After the skip the guard stands where the full cut-scene leaves him (see ScriptTest).
        assertEquals("the guard at his last place", 168, guard.getPixelX());
        assertEquals(104, guard.getPixelY());
        assertTrue("control is back", GameScreen.actorsActive && GameScreen.playerControl);
    }
}
