import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The key-sequence codes of GameScreen.checkCheatCodes, typed on the device's keys. */
public class CheatTest {

    /** The device key of a game key index: 6..15 the digits, 16 '*', 17 '#'. */
    private static int deviceKey(int index) {
        return index == 16 ? '*' : index == 17 ? '#' : '0' + index - 6;
    }

    /** Types the keys of the sequence from..to-1, read from the game's own array. */
    private static void type(int[] sequence, int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            GameDriver.press(deviceKey(sequence[i]));
        }
    }

    @Test
    public void menuCodeUnlocksTheMapsOnlyWhenTypedWithoutAWrongKey() throws Exception {
        GameDriver.start();
        int[] code = (int[]) GameDriver.get(GameScreen.class, "keySeqA");
        // a wrong digit in the middle restarts the sequence, so its rest does nothing
        type(code, 0, 3);
        GameDriver.press(deviceKey(code[3] == 6 ? 7 : 6));
        type(code, 3, code.length);
        GameDriver.frames(2);
        assertEquals(0, GameScreen.musicVolume);
        assertNull(GameDriver.get(GameScreen.class, "outputText"));
        // typed whole (with idle frames between the keys) it sets 5 unlocked maps and shows text 75
        type(code, 0, code.length);
        GameDriver.frames(2);
        assertEquals(5, GameScreen.musicVolume);
        assertEquals(GameCanvas.getText(75), GameDriver.get(GameScreen.class, "outputText"));
    }
}
