import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The key-sequence codes of GameScreen.checkCheatCodes, typed on the device's keys. */
public class CheatTest {

    @Test
    public void menuCodeUnlocksTheMapsOnlyWhenTypedWithoutAWrongKey() throws Exception {
        GameDriver.start();
        int[] code = (int[]) GameDriver.get(GameScreen.class, "keySeqA");
        // a wrong digit in the middle restarts the sequence, so its rest does nothing
        GameDriver.type(code, 0, 3);
        // The wrong key is 6, or 7 when the fourth key of the code is 6, so it always differs from
        // the expected key.
        GameDriver.press(GameDriver.deviceKey(code[3] == 6 ? 7 : 6));
        GameDriver.type(code, 3, code.length);
        GameDriver.frames(2);
        // With the sequence broken nothing is set: the count stays 0 and no text shows.
        assertEquals(0, GameScreen.musicVolume);
        assertNull(GameDriver.get(GameScreen.class, "outputText"));
        // typed whole (with idle frames between the keys) it sets 5 unlocked maps and shows text 75
        GameDriver.type(code, 0, code.length);
        GameDriver.frames(2);
        assertEquals(5, GameScreen.musicVolume);
        assertEquals(GameCanvas.getText(75), GameDriver.get(GameScreen.class, "outputText"));
    }
}
