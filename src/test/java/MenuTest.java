/*
 * Each test drives the one game that GameDriver starts and returns to the main menu, except the
 * last, which leaves it for map 0. Settings are checked in the "CST" record as the record store
 * holds it, byte by byte: byte 2 follows Sound, and byte 7 is set to 5 by the keySeqA cheat and to
 * 0 by New Game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its items; tests run in name order, and Play, which leaves the menu, is last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Item ids of the main menu (tools/makedata.py MAIN_MENUS). */
    static final int PLAY = 120, CONTINUE = 121, SHOP = 122, SOUND = 123, VIBRATION = 124, NEW_GAME = 125,
            WEBSITE = 126;

    /** A byte of the settings record as the record store holds it. */
    static int cst(int offset) {
        // Each call loads the record afresh, so it shows what the game has saved, not what it
        // keeps in memory; bytes are signed in Java.
        return GameCanvas.loadRecord("CST")[offset];
    }

    @Test
    public void a_firstStartWritesTheDefaultSettingsRecord() throws Exception {
        // The first call launches the MIDlet with an empty home directory, so this record is the
        // one the first start writes.
        GameDriver.start();
        byte[] data = GameCanvas.loadRecord("CST");
        assertEquals(2748, data.length);
        assertEquals(6, data[0]);
        assertEquals(8, data[1]);
        assertEquals("no map unlocked", 0, data[7]);
    }

    @Test
    public void b_shopOpensTheShopAndBackReturnsToTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.choose(SHOP);
        GameDriver.waitFor("the shop", () -> GameDriver.state() == 5, 3000);
        // Since the game is already running, start() only waits for the main menu's condition
        // again, which is what proves Back returned.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.start();
    }

    @Test
    public void c_soundTogglesAndIsSavedAtOnce() throws Exception {
        GameDriver.start();
        GameDriver.choose(SOUND);
        // Two more frames after choose give the toggle and its save time to land before the record
        // is read.
        GameDriver.frames(2);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(1, cst(2));
        // The cursor is still on Sound, so select moves nothing and this fires the same item
        // again.
        GameDriver.choose(SOUND);
        GameDriver.frames(2);
        assertTrue(!GameScreen.musicEnabled);
        assertEquals(0, cst(2));
    }

    @Test
    public void e_newGameLocksTheMapsAgainAndSaves() throws Exception {
        GameDriver.start();
        GameDriver.typeCode("keySeqA");
        GameDriver.waitFor("the maps unlocked by the menu cheat", () -> cst(7) == 5, 3000);
        GameDriver.choose(NEW_GAME);
        GameDriver.waitFor("the reset saved", () -> cst(7) == 0, 3000);
        // musicVolume goes back to 0 along with byte 7, just as it read 5 after the cheat.
        assertEquals(0, GameScreen.musicVolume);
        // Offsets 12 + 4 * 3 = 24 and 12 + 4 * 4 = 28 are four bytes apart.
        assertEquals("reserve", 2, cst(12 + 4 * 3));
        assertEquals("magazine", 40, cst(12 + 4 * 4));
        assertTrue("its message shows", GameScreen.isBusy());
        // FIRE is pressed only once queueStep reaches 2, the open box.
        GameDriver.waitFor("the message box open", () -> ((Integer) GameDriver.get(GameScreen.class, "queueStep")).intValue() == 2, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the message closed", () -> !GameScreen.isBusy(), 3000);
    }

    @Test
    public void f_playStartsMapZeroWithThePlayerInTheScene() throws Exception {
        GameDriver.start();
        GameDriver.choose(PLAY);
        GameDriver.waitFor("map 0", () -> GameDriver.state() == 4 && GameScreen.activePlayer != null && GameScreen.loadPhase == 5, 20000);
        GameDriver.frames(5);
        // FIRE on Play reaches the same map 0 as GameDriver.playMap0.
        assertEquals(0, GameScreen.m_map);
        assertTrue(GameScreen.activePlayer.health > 0);
    }
}
