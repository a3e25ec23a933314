import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shooting, melee and grenades at the start of map 0: guard M (id 22) stands within melee reach to
 * the left of the player, guard G (id 23) in the line of fire to the right. The tests share one game
 * and run in name order (shots, refill, melee, grenades, empty gun), each leaving the guards as the
 * next needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * One game for all tests; each leaves the guards as the next one needs.
     */
    @BeforeClass
    public static void playMap0() throws Exception {
        GameDriver.playMap0();
    }

    static PlayerCharacter player() {
        return GameScreen.activePlayer;
    }

    static Enemy guard(int id) {
        return (Enemy) Actor.findById0(id);
    }

    /** Text id of the bubble over the player, -1 for none. */
    static int bubble() throws Exception {
        // timedLabel is private and read by reflection; its first element is the text id.
        Field field = Actor.class.getDeclaredField("timedLabel");
        field.setAccessible(true);
        int[] order = (int[]) field.get(player());
        return order == null ? -1 : order[0];
    }

    /** Waits for the idle player, then turns him right with a tap shorter than a frame (no step). */
    static void faceRight() throws Exception {
        GameDriver.waitFor("the idle player", () -> player().state == 0, 5000);
        // Pressed and released within one frame: the player turns without a step.
        JMIDlet.gameController.keyPressed(GameDriver.RIGHT);
        JMIDlet.gameController.keyReleased(GameDriver.RIGHT);
        GameDriver.frames(3);
    }

    @Test
    public void a_heldFireShootsTheGuardInFrontForTheTableDamage() throws Exception {
        faceRight();
        int health = guard(23).health;
        int magazine = player().weaponSlots[0][3];
        JMIDlet.gameController.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("a shot hitting G", () -> guard(23).health < health, 5000);
        int damage = health - guard(23).health;
        JMIDlet.gameController.keyReleased(GameDriver.FIRE);
        // 1/8 of 10 rounds to 1, giving 9..11.
        assertTrue("table B bullet damage 10 +- 1/8: " + damage, damage >= 9 && damage <= 11);
        assertTrue(player().weaponSlots[0][3] < magazine);
    }

    @Test
    public void b_emptiedMagazineIsRefilledFromTheReserveWithTheReloadBubble() throws Exception {
        faceRight();
        int reserve = player().weaponSlots[0][2];
        JMIDlet.gameController.keyPressed(GameDriver.FIRE);
        // Held fire empties the magazine; each refill takes one from the reserve.
        GameDriver.waitFor("a reload", () -> player().weaponSlots[0][2] < reserve, 15000);
        int magazine = player().weaponSlots[0][3];
        JMIDlet.gameController.keyReleased(GameDriver.FIRE);
        assertEquals(reserve - 1, player().weaponSlots[0][2]);
        // Minus one, since a shot may leave after the refill before the key is released.
        assertTrue("refilled to table C [8]: " + magazine, magazine >= GameScreen.getRowCCell(1, 8) - 1);
        assertEquals(140, bubble());
    }

    @Test
    public void c_meleeHitsTheGuardWithinReachUntilHeDiesAndIsCounted() throws Exception {
        Enemy m = guard(22);
        int kills = GameScreen.stageResults[3];
        boolean dying = false;
        for (int i = 0; i < 30 && m.health > 0; i++) {
            GameDriver.waitFor("the idle player", () -> player().state == 0, 5000);
            int health = m.health;
            GameDriver.press(GameDriver.FIRE);
            // A miss leaves health unchanged, and the final blow may stop at 0 with less than 9
            // damage.
            assertTrue("a melee hit is 10 +- 1: " + (health - m.health), m.health == health
                    || health - m.health >= 9 && health - m.health <= 11 || m.health == 0);
        }
        assertEquals(0, m.health);
        // Up to 300 frames for the dying state 666 and the removal.
        for (int i = 0; i < 300 && !m.isFrozen(); i++) {
            dying |= m.state == 666;
            GameDriver.frames(1);
        }
        assertTrue("the dying animation", dying);
        assertTrue("removed", m.isFrozen());
        // stageResults[3] counts the kills.
        assertEquals(kills + 1, GameScreen.stageResults[3]);
    }

    @Test
    public void d_eachGrenadeKeyThrowsOneGrenadeAtTheNearestGuard() throws Exception {
        GameDriver.waitFor("the idle player", () -> player().state == 0, 5000);
        int grenades = player().weaponSlots[1][2];
        int health = guard(23).health;
        // Both the '0' key and the left soft key throw a grenade.
        GameDriver.press('0');
        GameDriver.waitFor("the blast", () -> guard(23).health < health, 5000);
        int damage = health - guard(23).health;
        // 40 + 20 = 60, and 1/8 of 60 rounds to 8, giving 52..68.
        assertTrue("table B lobbed damage 40 + the grenade's bonus 20, +- 1/8: " + damage, damage >= 52 && damage <= 68);
        assertEquals(grenades - 1, player().weaponSlots[1][2]);
        // Lets the first throw end before the second key.
        GameDriver.frames(20);
        GameDriver.waitFor("the idle player", () -> player().state == 0, 5000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("the second throw", () -> player().weaponSlots[1][2] == grenades - 2, 5000);
    }

    @Test
    public void e_theLastMagazineEmptiedLeavesNoAmmoAndTheEmptyBubble() throws Exception {
        faceRight();
        // an ammo pick-up on an empty gun leaves a full magazine and a count of 0 (Actor.addAmmo)
        player().weaponSlots[0][2] = 0;
        player().weaponSlots[0][3] = 2;
        JMIDlet.gameController.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the last shot", () -> player().weaponSlots[0][3] <= 0, 5000);
        // Gives a refill time to happen, so its absence is meaningful.
        GameDriver.frames(10);
        JMIDlet.gameController.keyReleased(GameDriver.FIRE);
        assertEquals("no refill", 0, player().weaponSlots[0][3]);
        assertEquals(0, player().weaponSlots[0][2]);
        // Bubble 137 marks the empty gun; 140 was the reload.
        assertEquals(137, bubble());
    }
}
