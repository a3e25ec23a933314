import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu: its items, the cursor and Play. */
public class MenuTest {

    @Test
    public void playStartsMapZeroWithThePlayerInTheScene() throws Exception {
        GameDriver.playMap0();
        assertEquals(0, GameScreen.m_map);
        assertTrue(GameScreen.gameState.health > 0);
    }
}
