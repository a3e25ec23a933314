import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map 0 scene 0: enemy 20 waits on its post in the grass strip of the lower room (row 16, columns
 * 1..9) with a shotgun; a player just below the wall of row 10 is inside its detection box. Its shots kill him, and
 * the game-over page (210) offers continue, retry from the checkpoint and quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    /** Where the player stands: below the wall, in the walker's box but not in its line. */
    private static final int SPOT_X = 152, SPOT_Y = 184;

    /**
     * The start position is the checkpoint the retry must restore.
     */
    private static int startX, startY;

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.playMap0();
        startX = player().getPixelX();
        startY = player().getPixelY();
    }

    private static PlayerCharacter player() {
        return GameScreen.activePlayer;
    }

    private static Enemy walker() {
        return (Enemy) Actor.findById0(20);
    }

    private static int[] values() {
        // Read by reflection; slot 8 is the money the continue tests set and check.
        return (int[]) GameDriver.get(GameScreen.class, "layerFlags");
    }

    /** Puts the idle player below the wall of row 10, where the walker sees him. */
    private static void standInView() throws Exception {
        GameDriver.frames(12);
        player().setPositionPixels(SPOT_X, SPOT_Y);
        GameDriver.frames(2);
    }

    /** Stands in view until the player is dead and the game-over page shows. */
    private static void dieAndWaitForGameOver() throws Exception {
        standInView();
        waitForGameOver();
    }

    private static void waitForGameOver() throws Exception {
        GameDriver.waitFor("the game-over page", () -> GameDriver.state() == 6 && Input.resultScreenId == 210
                && !GameScreen.hasEvent(), 20000);
    }

    /** One step down the menu: a short press, so that the held key does not repeat (104 ms). */
    private static void down() throws Exception {
        // One held frame and then two idle frames: the key is released well before the repeat
        // delay passes.
        GameDriver.hold(GameDriver.DOWN, 1);
        GameDriver.frames(2);
    }

    @Test
    public void aTheWalkerStepsUpToThePlayerAndShootsHim() throws Exception {
        Enemy walker = walker();
        int homeX = walker.getPixelX();
        standInView();
        GameDriver.waitFor("a hit", () -> player().health < 100, 10000);
        // it stepped along its grass toward the player's column, without leaving the row
        assertTrue(walker.getPixelX() > homeX);
        // params[13] is the post's y in fixed point with 8 fraction bits, e.g. 47104 >> 8 is 184
        // px.
        assertEquals(walker.params[13] >> 8, walker.getPixelY());
        // table B row 3 (25) + the shotgun's bonus (15), -armor, +-1/8
        int damage = 100 - player().health;
        // 25 + 15 = 40, 1/8 of that is 5, so the damage lies between 35 and 45, less the armor.
        assertTrue("damage " + damage, damage >= 40 - 5 - player().armor && damage <= 40 + 5 - player().armor);
    }

    @Test
    public void bOffItsGrassTheWalkerGoesBackToItsPost() throws Exception {
        final Enemy walker = walker();
        GameDriver.frames(12);
        player().setPositionPixels(200, 330);                    // below and right: it steps off the grass
        GameDriver.waitFor("the walk home (state 6)", () -> walker.state == 6, 5000);
        GameDriver.waitFor("its post and facing", () -> walker.state == 1 && walker.posX == walker.params[12]
                && walker.posY == walker.params[13] && walker.facingMask == walker.params[14], 5000);
    }

    @Test
    public void cAtZeroHealthThePlayerDiesAndTheGameOverPageShows() throws Exception {
        // Indexed by player state; a state above 17 would throw.
        final boolean[] seen = new boolean[18];
        standInView();
        GameDriver.waitFor("the game-over page", () -> {
            seen[player().state] = true;
            return GameDriver.state() == 6 && Input.resultScreenId == 210 && !GameScreen.hasEvent();
        }, 20000);
        assertEquals(0, player().health);
        // 17 is the dying state and 4 the dead one.
        assertTrue("dying and dead states", seen[17] && seen[4]);
        assertTrue(Input.visible);
    }

    @Test
    public void dContinueWithTooLittleMoneyShowsThePurchasePromptAndPaysNothing() throws Exception {
        // Runs after the game-over page of the previous test, with no money.
        assertEquals(0, values()[8]);
        JMIDlet.gameController.keyPressed(GameDriver.FIRE);     // Continue (pay)
        GameDriver.waitFor("the purchase prompt and the heal", () -> GameCanvas.paused
                && player().health == player().params[3], 3000);
        JMIDlet.gameController.keyReleased(GameDriver.FIRE);
        assertEquals(0, values()[8]);
        // The continue is counted although nothing was paid.
        assertEquals(1, GameScreen.stageResults[5]);
        // a key closes the unpaid prompt, and the game goes on
        GameDriver.closePurchasePrompt();
        GameDriver.waitFor("the game", () -> !GameCanvas.paused && GameDriver.state() == 4, 5000);
        // 2 s without damage although the walker keeps shooting, then he is hit again
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            assertEquals(player().params[3], player().health);
            Thread.sleep(10);
        }
        GameDriver.waitFor("a hit after the invulnerability", () -> player().health < player().params[3], 10000);
    }

    @Test
    public void eContinueWithEnoughMoneyPaysTheContinuePrice() throws Exception {
        waitForGameOver();
        values()[8] = 1000;
        GameDriver.press(GameDriver.FIRE);                       // Continue (pay)
        GameDriver.waitFor("the game", () -> GameDriver.state() == 4, 5000);
        assertFalse(GameCanvas.paused);
        // A continue costs 200, so 1000 leaves 800.
        assertEquals(1000 - 200, values()[8]);                   // the continue price: slot 10 = -200
        assertEquals(player().params[3], player().health);
    }

    @Test
    public void fRetryRestoresTheCheckpoint() throws Exception {
        waitForGameOver();
        // The menu order is continue, retry, quit: one step down is retry.
        down();
        GameDriver.press(GameDriver.FIRE);                       // Retry from checkpoint
        GameDriver.waitFor("the game", () -> GameDriver.state() == 4 && !GameScreen.hasEvent(), 5000);
        assertEquals(startX, player().getPixelX());
        assertEquals(startY, player().getPixelY());
        assertEquals(100, player().health);
        Enemy walker = walker();
        assertEquals(walker.params[12], walker.posX);
        assertEquals(walker.params[13], walker.posY);
        assertEquals(1, walker.state);
    }

    @Test
    public void gQuitReturnsToTheMainMenu() throws Exception {
        dieAndWaitForGameOver();
        down();
        down();
        GameDriver.press(GameDriver.FIRE);                       // Quit to menu
        GameDriver.waitFor("the main menu", () -> GameScreen.activePlayer == null && Input.resultScreenId == 103, 5000);
        // Starts a fresh game so later test classes do not begin on the main menu.
        GameDriver.start();
    }
}
