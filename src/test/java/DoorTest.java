import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map 0 (tools/makedata.py): the one-shot trigger 60 by the start, the door 45 from scene 0 to scene 1
 * and back, and the arena 50 of scene 1, which holds the player until its counter 51 has two kills
 * and then activates the exit trigger 61.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DoorTest {

    /**
     * The tests share one game and run in name order; the door back needs the player left in scene
     * 1 by the arena test.
     */
    @BeforeClass
    public static void play() throws Exception {
        GameDriver.playMap0();
    }

    static PlayerCharacter player() {
        return GameScreen.activePlayer;
    }

    static Actor actor(int id) {
        return Actor.findById0(id);
    }

    /** Puts the player a few steps from a door of the current scene (those steps are walked). */
    static void standBeside(int x, int y) throws Exception {
        // Waits until no event runs and the game is not busy, so a cut-scene cannot take the
        // player back after the move.
        GameDriver.waitFor("player control", () -> !GameScreen.hasEvent() && !GameScreen.isBusy(), 20000);
        player().setPositionPixels(x, y);
        GameDriver.frames(2);
    }

    /** Walks from (x, y) with the key onto a door and waits for the scene it leads to. */
    static void goThroughDoor(int x, int y, int keyCode, int scene) throws Exception {
        standBeside(x, y);
        // State 3 is the scene change; the new scene is ready in state 4 with load phase 5 and a
        // player.
        GameDriver.walk(keyCode, () -> GameDriver.state() == 3, "the scene change");
        GameDriver.waitFor("scene " + scene, () -> GameDriver.state() == 4 && GameScreen.loadPhase == 5
                && GameScreen.activePlayer != null, 10000);
        assertEquals(scene, GameScreen.m_stageIndex);
    }

    /**
     * Shoots the two guards of the arena, each from below: under it at y 400 (the hold keeps the
     * whole body in the room, so the player cannot pass above the cover of row 16), up, fire.
     */
    static void fightGuards() throws Exception {
        // Stops once the arena releases its focus, or after 200 rounds.
        for (int i = 0; i < 200 && GameScreen.focusObject != null; i++) {
            // Once guard 20 has flag 4, guard 21 is the target.
            Actor target = actor(20).hasFlag(4) ? actor(21) : actor(20);
            int dx = target.getPixelX() - player().getPixelX();
            int dy = target.getPixelY() - player().getPixelY();
            // First below y 400, then lined up within 4 px, then up until at most 24 px below the
            // guard, then fire.
            int across = player().getPixelY() < 400 ? GameDriver.DOWN : dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT;
            GameDriver.hold(Math.abs(dx) > 4 ? across : dy < -24 ? GameDriver.UP : GameDriver.FIRE, 3);
        }
    }

    @Test
    public void a_triggerRunsItsEntryOnceWhenThePlayerWalksIn() throws Exception {
        Actor trigger = actor(60);
        assertTrue(!trigger.hasFlag(4) && !GameScreen.hasEvent());
        GameDriver.walk(GameDriver.RIGHT, () -> trigger.hasFlag(4), "trigger 60");
        assertTrue("its cut-scene runs", GameScreen.hasEvent());
        // dialogs and the choice: fire answers until the player has control again
        for (int i = 0; i < 40 && (GameScreen.hasEvent() || GameScreen.isBusy()); i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitFor("the cut-scene to end", () -> !GameScreen.hasEvent() && !GameScreen.isBusy(), 20000);
    }

    @Test
    public void b_arenaHoldsThePlayerUntilTwoKillsThenOpensTheExit() throws Exception {
        goThroughDoor(440, 472, GameDriver.RIGHT, 1);
        assertEquals("arrives at the door's target", 56, player().getPixelX());
        assertEquals(56, player().getPixelY());
        Actor arena = actor(50);
        // its group with the first slot empty and the counter in the second
        arena.params[3] = arena.params[2];
        arena.params[2] = 0;
        // through the gap (columns 13..17) into the arena room
        GameDriver.walk(GameDriver.RIGHT, () -> player().getPixelX() >= 240, "the gap");
        GameDriver.walk(GameDriver.DOWN, () -> GameScreen.focusObject == arena, "the arena");
        assertTrue("counter active", !actor(51).isInactive());
        GameDriver.hold(GameDriver.UP, 30);
        assertTrue("held in the room below the gap (row 12)", player().getPixelY() > 208);
        assertTrue("exit closed", actor(61).isInactive());
        fightGuards();
        assertEquals(null, GameScreen.focusObject);
        assertTrue("exit open", !actor(61).isInactive());
        assertTrue(arena.hasFlag(4));
    }

    @Test
    public void c_doorBackRestoresSceneZeroAsItWasLeft() throws Exception {
        goThroughDoor(80, 56, GameDriver.LEFT, 0);
        assertEquals("arrives at S", 440, player().getPixelX());
        assertEquals(472, player().getPixelY());
        assertTrue("the one-shot trigger stays used", actor(60).hasFlag(4));
        assertEquals("event 0 runs instead of the start event", GameScreen.findEvent(0), GameScreen.startEventIndex);
    }
}
