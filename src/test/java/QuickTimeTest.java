/*
 * One map 0 game runs the tests in name order. Each test re-enters the repeating trigger through
 * walkIntoThePrompts, or sets up prompts directly through initCommands. The private fields used
 * are read through reflection: cmdState is 2 while a prompt waits and 4 after a timeout, cmdIndex
 * is the slot being asked, and cmdSprites holds one Panel per slot, whose animation shows whether
 * that slot is waiting, hit or missed. Each test ends only once player control is back or the
 * prompts are gone, so the next test starts with the player free.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick-time prompts (tools/makedata.py, map 0): the repeating trigger 62 ('b') shows the hint (caption
 * 228, 2 s), then its entry 9 runs event 32, which prompts FIRE (code 36, animations 31..33) then UP
 * (code 32, 22..24), 2 s each; all hit runs event 33 (caption 229), a timeout event 34 (caption 230);
 * both give control back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickTimeTest {

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.playMap0();
    }

    static Panel[] prompts() {
        return (Panel[]) ScriptTest.field("cmdSprites");
    }

    static boolean caption(int text) {
        return GameCanvas.getText(text).equals(ScriptTest.field("outputText"));
    }

    /** Puts the player just above zone b (rows 26..28) and walks the last steps down into it. */
    static void walkIntoThePrompts() throws Exception {
        // The wait covers the end of the previous test's event and prompts, so this walk sets off
        // a fresh run.
        GameDriver.waitFor("player control", () -> !GameScreen.hasEvent() && !GameScreen.isCommandActive()
                && GameScreen.playerControl, 10000);
        // With 16 px tiles (512 px over 32 tiles), y 392 is in row 24, two rows above zone row 26
        // at 416.
        GameScreen.activePlayer.setPositionPixels(88, 392);
        GameDriver.frames(2);
        GameDriver.walk(GameDriver.DOWN, () -> caption(228), "the hint");
        GameDriver.waitFor("the prompts", () -> ScriptTest.intField("cmdState") == 2, 4000);
        // Once the prompts begin, the hint's text has been cleared.
        assertNull("the hint is read before the prompts", ScriptTest.field("outputText"));
        // playerControl stays false for as long as the prompts run.
        assertFalse("no control during the prompts", GameScreen.playerControl);
    }

    @Test
    public void a0_anEmptyFirstSlotIsPassedOverAndAPromptWithoutASpriteTakesItsKey() throws Exception {
        GameDriver.waitFor("player control", () -> !GameScreen.hasEvent() && GameScreen.playerControl, 10000);
        // '*' (code 11, no animation of its own) in the second slot, as event 63 hands it over
        GameScreen.initCommands(0, 11, 0, 2000, 33, 34, 0);
        // The call above puts code 11 in the second slot, with 2000 ms and events 33 and 34 as in
        // the class comment; the empty first slot is skipped, so cmdIndex is already 1.
        GameDriver.waitFor("the prompt", () -> ScriptTest.intField("cmdState") == 2, 2000);
        assertEquals(1, ScriptTest.intField("cmdIndex"));
        // deviceKey(16) gives '*'.
        GameDriver.press(GameDriver.deviceKey(16));
        GameDriver.waitFor("the success caption", () -> caption(229), 3000);
        GameDriver.waitFor("the end of the prompts", () -> !GameScreen.isCommandActive(), 3000);
    }

    @Test
    public void a_theRightKeysInTimeRunTheSuccessEvent() throws Exception {
        walkIntoThePrompts();
        Panel[] prompts = prompts();
        // The FIRE slot waits on 31, shows 32 on a hit and 33 on a miss; the UP slot does the same
        // with 22, 23 and 24.
        assertEquals(31, prompts[0].getAnimation());
        GameDriver.press(GameDriver.FIRE);
        assertEquals("hit", 32, prompts[0].getAnimation());
        // A hit moves the prompts on to the second slot at once.
        assertEquals("the gauge moved on", 1, ScriptTest.intField("cmdIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals("hit", 23, prompts[1].getAnimation());
        GameDriver.waitFor("the success caption", () -> caption(229), 3000);
        GameDriver.waitFor("control back", () -> GameScreen.playerControl && GameScreen.actorsActive, 3000);
    }

    @Test
    public void b_waitingRunsTheFailEventAndTheMissAnimations() throws Exception {
        walkIntoThePrompts();
        Panel[] prompts = prompts();
        // No key is pressed here, so both 2 s slots run out.
        GameDriver.waitFor("the timeout", () -> ScriptTest.intField("cmdState") == 4, 4000);
        assertEquals("missed", 33, prompts[0].getAnimation());
        assertEquals("missed", 24, prompts[1].getAnimation());
        GameDriver.waitFor("the fail caption", () -> caption(230), 3000);
        GameDriver.waitFor("control back", () -> GameScreen.playerControl && GameScreen.actorsActive, 3000);
    }

    @Test
    public void c_aDyingPlayerAbortsThePromptsWithoutAnEvent() throws Exception {
        walkIntoThePrompts();
        // State 4 is set directly as the player's death; within three frames the prompts must be
        // gone with neither result caption shown.
        GameScreen.activePlayer.state = 4;
        GameDriver.frames(3);
        assertFalse("aborted", GameScreen.isCommandActive());
        assertFalse("no result caption", caption(229) || caption(230));
    }
}
