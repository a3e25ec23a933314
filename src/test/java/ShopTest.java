import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (state 5): the SMG (weapon row 2, price 800) is refused with no money, then bought. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /** After one game (so the 12 player values exist), from the main menu to the SMG's page. */
    private static void openSmgPage() throws Exception {
        // Slot 0 being 0 is taken to mean no game has been played yet; map 0 is then played once
        // and quit, so the 12 player values the shop reads exist.
        GameDriver.start();
        if (values()[0] == 0) {
            GameDriver.playMap0();
            GameDriver.press(GameDriver.SOFT_RIGHT);
            // Down and Fire are pressed only once the pause menu is up and no event runs, so they
            // land on Quit.
            GameDriver.waitFor("the pause menu", () -> GameDriver.state() == 6 && Input.resultScreenId == 200
                    && !GameScreen.hasEvent(), 5000);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);    // Quit
            GameDriver.waitFor("the main menu", () -> GameScreen.activePlayer == null, 5000);
            GameDriver.start();
        }
        // The cursor is read from Input by reflection, so the walk works from wherever start()
        // left it.
        while (((Integer) GameDriver.get(Input.class, "cursor")).intValue() != Input.findItem(122)) {
            GameDriver.press(GameDriver.DOWN);   // to "Shop"
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the shop", () -> GameDriver.state() == 5, 5000);
        // The shop gets a few frames to finish opening before Fire picks the weapon row.
        GameDriver.frames(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        // Row 2 is the SMG's, so a wrong page fails here rather than at the price check.
        assertEquals(2, ((int[]) GameDriver.get(GameScreen.class, "s_levelConstraint"))[0]);
    }

    /** Fire opens the confirm box, down moves to Buy, fire buys; returns the dialog text shown. */
    private static int buy() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Step 2 is taken as the dialog being shown; the text shown is the entry at queueBegin.
        GameDriver.waitFor("an open dialog", () -> GameScreen.isBusy()
                && ((Integer) GameDriver.get(GameScreen.class, "queueStep")).intValue() == 2, 3000);
        int[] texts = (int[]) GameDriver.get(GameScreen.class, "queueTexts");
        return texts[((Integer) GameDriver.get(GameScreen.class, "queueBegin")).intValue()];
    }

    private static void closeDialog() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        // Waiting until the dialog is gone keeps the next key from going to it.
        GameDriver.waitFor("the dialog closed", () -> !GameScreen.isBusy(), 3000);
    }

    private static int[] values() {
        // The player values by slot, as these tests read them: 8 is money, 2 changes with the SMG
        // bought, and 6 is the armor tier.
        return (int[]) GameDriver.get(GameScreen.class, "layerFlags");
    }

    /** The right soft key leaves the item pages, then the shop. */
    private static void leave() throws Exception {
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.start();
    }

    /**
     * NAME_ASCENDING runs a before b: a needs the money still at 0, which b's cheat then raises.
     */
    @Test
    public void aTooLittleMoneyIsRefused() throws Exception {
        openSmgPage();
        assertEquals(0, values()[8]);
        // 138 is the refusal text; money and slot 2 must stay as they were.
        assertEquals(138, buy());
        assertEquals(0, values()[8]);
        assertEquals(1, values()[2]);
        // After the dialog the SDK's purchase prompt (stand-in: unpaid) pauses the game; a key closes it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closePurchasePrompt();
        GameDriver.waitFor("the shop again", () -> !GameCanvas.paused && GameDriver.state() == 5, 3000);
        leave();
    }

    @Test
    public void bAnAffordableItemIsBoughtAndSaved() throws Exception {
        openSmgPage();
        GameDriver.typeCode("keySeqG");             // the shop's money cheat
        assertEquals(99999999, values()[8]);
        assertEquals(139, buy());
        // The SMG's price of 800 is taken from the cheat's 99999999, leaving 99999199.
        assertEquals(99999999 - 800, values()[8]);
        assertEquals(2, values()[2]);
        // the record the next start reads: 12 setting bytes, then the 12 values as little-endian ints
        byte[] record = GameCanvas.loadRecord("CST");
        // Offset 12 + 4 * 2 = 20 is the low byte of value 2; value 2 fits in that byte.
        assertEquals(2, record[12 + 4 * 2]);
        // Bytes 44..47 hold the money; the top byte is not masked, so a negative value keeps its
        // sign.
        assertEquals(99999999 - 800, (record[12 + 4 * 8] & 0xFF) | (record[13 + 4 * 8] & 0xFF) << 8
                | (record[14 + 4 * 8] & 0xFF) << 16 | record[15 + 4 * 8] << 24);
        closeDialog();
        // the armor tier (slot 6) is its own value: after a game only the free tier 1 is next
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(139, buy());
        assertEquals(1, values()[6]);
        closeDialog();
        leave();
    }
}
