import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Clearing map 0 through its exit (trigger 61 -> command 77 -> the next-map event 81 with 102), the
 * result page, Next map for a paid player, map 1's arena, the trial cap, and Next map with no next map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageClearTest {

    /** Money in the settings record: the 12 player ints follow 12 setting bytes, slot 8 is money. */
    static int savedMoney() {
        byte[] d = GameCanvas.loadRecord("CST");
        // 12 setting bytes plus 8 * 4 gives offset 44 for money.
        int o = 12 + 8 * 4;
        // Little-endian; the top byte is not masked, so the sign is kept.
        return d[o] & 0xFF | (d[o + 1] & 0xFF) << 8 | (d[o + 2] & 0xFF) << 16 | d[o + 3] << 24;
    }

    static int cursor() {
        return ((Integer) GameDriver.get(Input.class, "cursor")).intValue();
    }

    static void waitForPage(int page) throws Exception {
        GameDriver.waitFor("result page " + page, () -> GameDriver.state() == 6 && GameScreen.loadPhase == 5
                && Input.resultScreenId == page && Input.visible, 20000);
    }

    /**
     * The tests run in name order, and each goes on from where the one before left the game.
     */
    @Test
    public void a_clearingMapZeroPaysTheEarningsUnlocksMapOneAndShowsTheResults() throws Exception {
        GameDriver.playMap0();
        // Money is read before the clear, so the payment is checked as a difference.
        int before = savedMoney();
        DoorTest.goThroughDoor(440, 472, GameDriver.RIGHT, 1);
        GameDriver.walk(GameDriver.RIGHT, () -> DoorTest.player().getPixelX() >= 240, "the gap");
        GameDriver.walk(GameDriver.DOWN, () -> GameScreen.focusObject != null, "the arena");
        DoorTest.fightGuards();
        GameDriver.walk(GameDriver.LEFT, () -> DoorTest.player().getPixelX() <= 256, "above the exit");
        // The exit trigger 61 setting flag 4 starts the clear.
        GameDriver.walk(GameDriver.DOWN, () -> DoorTest.actor(61).hasFlag(4), "the exit");
        waitForPage(102);

        int[] counters = GameScreen.stageResults;
        int pickups = counters[1], kills = counters[3], continues = counters[5];
        assertEquals(2, kills);
        // record 122: clear bonus 1000, 100 per pick-up, 50 per kill on maps 0..3, continue price -200
        int earnings = Math.max(0, 1000 + 100 * pickups + 50 * kills - 200 * continues);
        assertEquals(earnings, counters[0]);
        assertEquals(before + earnings, savedMoney());
        assertEquals("map 1 unlocked", 1, GameScreen.musicVolume);
        // Byte 7 of the record holds the same count as musicVolume.
        assertEquals(1, GameCanvas.loadRecord("CST")[7]);
        assertEquals("cursor on Next map", Input.findItem(140), cursor());
    }

    @Test
    public void b_nextMapLoadsMapOneForAPaidPlayer() throws Exception {
        // A registered player gets no purchase prompt before the next map.
        Pointer.registered = true;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("map 1", () -> GameDriver.state() == 4 && GameScreen.loadPhase == 5
                && GameScreen.activePlayer != null, 20000);
        assertEquals(1, GameScreen.m_map);
        assertFalse("no purchase prompt", javax.microedition.lcdui.Display.getDisplay(JYWrapper.wrapperInstance)
                .getCurrent() instanceof SplashScreen);
    }

    @Test
    public void c_mapOnesArenaOpensWithThePlayerHeldAtItsTopEdge() throws Exception {
        GameDriver.waitFor("player control", () -> !GameScreen.hasEvent() && !GameScreen.isBusy(), 20000);
        // down through the gap of row 8 (columns 11..20) into the arena (rows 9..20), then back up against its edge
        GameDriver.walk(GameDriver.RIGHT, () -> DoorTest.player().getPixelX() >= 200, "above the gap");
        GameDriver.walk(GameDriver.DOWN, () -> GameScreen.focusObject != null, "the arena");
        // The player is held at the arena's top edge until actor 61 turns active.
        GameDriver.walk(GameDriver.UP, () -> !DoorTest.actor(61).isInactive(), "the exit (5 s held)");
        assertEquals(null, GameScreen.focusObject);
    }

    @Test
    public void d_withoutTheFullVersionAClearCapsTheMapsAtTwoAndNextMapEndsTheTrial() throws Exception {
        GameDriver.waitFor("player control", () -> !GameScreen.hasEvent() && !GameScreen.isBusy(), 20000);
        // a player with five maps unlocked (menu cheat) who does not own the full version
        GameScreen.musicVolume = 5;
        GameScreen.specialUnlocked = false;
        GameDriver.typeCode("keySeqE");                  // instant clear: applyResultScore(102)
        waitForPage(102);
        // The clear caps the count at 2, both in the field and in the record.
        assertEquals(2, GameScreen.musicVolume);
        assertEquals(2, GameCanvas.loadRecord("CST")[7]);
        GameDriver.press(GameDriver.FIRE);           // Next map
        // Page 101 takes the place of the next map, and the state stays 6.
        waitForPage(101);
        assertTrue("no map starts", GameDriver.state() == 6);
    }

    @Test
    public void e_withNoNextMapNextMapGoesToTheMainMenu() throws Exception {
        // OK closes page 101 before map 0 is played again.
        GameDriver.press(GameDriver.FIRE);                // OK
        GameDriver.playMap0();
        GameScreen.specialUnlocked = true;
        GameDriver.typeCode("keySeqF");                   // instant clear, and no next map from then on
        waitForPage(102);
        GameDriver.press(GameDriver.FIRE);                // Next map
        waitForPage(103);
        int frame = GameCanvas.frameCount;
        GameDriver.frames(10);
        // The frame count must keep rising while the state stays 6, showing the loop still runs on
        // page 103.
        assertTrue("the game runs on", GameCanvas.frameCount > frame && GameDriver.state() == 6);
    }
}
