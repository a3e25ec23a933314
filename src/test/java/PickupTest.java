/*
 * One map 0 game serves both tests, in name order. The first presses FIRE while idle and expects
 * the badge at the player's feet to be collected, checking the badge count, the caption and how
 * long it shows. The second hits the chest with FIRE until its health is 0. It then waits for the
 * chest's removal and counts the drops lying where it stood.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pick-ups and breakable chests at the start of map 0: the gold badge (pick-up 41, table A row 3)
 * lies at the player's feet, the chest (id 40, 25 hp, drops rows 0 and 2, removal entry 8) beside
 * him. One game; the pick-up goes first, since fire collects it before it hits anything.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupTest {

    @BeforeClass
    public static void playMap0() throws Exception {
        GameDriver.playMap0();
    }

    static String caption() {
        return (String) GameDriver.get(GameScreen.class, "outputText");
    }

    static void idle() throws Exception {
        // Every FIRE waits for state 0 first, so the player's previous action has ended before the
        // next one starts.
        GameDriver.waitFor("the idle player", () -> GameScreen.activePlayer.state == 0, 5000);
    }

    @Test
    public void a_fireCollectsThePickUpAtThePlayersFeet() throws Exception {
        Actor badge = Actor.findById0(41);
        // The tally is read before the press so the test can expect exactly one more.
        int badges = GameScreen.stageResults[1];
        idle();
        GameDriver.press(GameDriver.FIRE);
        assertEquals(badges + 1, GameScreen.stageResults[1]);
        assertTrue(caption(), caption().startsWith("Got: ") && caption().indexOf("Gold badge") > 0);
        // The bounds treat textTimer as milliseconds left, at most 3000.
        int timer = ((Integer) GameDriver.get(GameScreen.class, "textTimer")).intValue();
        assertTrue("shown for 3 s: " + timer, timer > 0 && timer <= 3000);
        assertTrue("gone", badge.isInactive());
    }

    @Test
    public void b_meleeBreaksTheChestWhichDropsTwoItemsAndRunsItsRemovalEntry() throws Exception {
        Actor chest = Actor.findById0(40);
        // With 10 damage a hit, 25 hp goes 25, 15, 5, 0 in three hits; Math.max keeps the last
        // expected value at 0, and ten tries is the limit.
        for (int i = 0; i < 10 && chest.health > 0; i++) {
            idle();
            int health = chest.health;
            GameDriver.press(GameDriver.FIRE);
            assertEquals("melee damage gameConstants[10]", Math.max(0, health - 10), chest.health);
            assertTrue("hit flash or death", chest.paletteIndex == 1 || chest.health == 0);
        }
        GameDriver.waitFor("the chest's removal", () -> chest.isFrozen(), 5000);
        int drops = 0;
        // Walks the layer 0 actor list and counts type 16 actors with id 0 that lie within 5 px of
        // the chest on both axes.
        for (Actor a = Actor.layerHeads[0]; a != null; a = a.next) {
            if (a.type == 16 && a.id == 0 && Math.abs(a.getPixelX() - chest.getPixelX()) <= 5
                    && Math.abs(a.getPixelY() - chest.getPixelY()) <= 5) {
                drops++;
            }
        }
        assertEquals(2, drops);
        // The removal entry sets this caption.
        assertEquals("The crate breaks open.", caption());
    }
}
