import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving through map 0 scene 0 (32 x 32 tiles, walls all round): walls, passages, cover, camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {

    @BeforeClass
    public static void play() throws Exception {
        GameDriver.playMap0();
    }

    private static PlayerCharacter player() {
        return GameScreen.activePlayer;
    }

    /** Puts the idle player on a pixel and lets the game see it. */
    private static void standAt(int x, int y) throws Exception {
        // Twelve frames first, so the player is idle before being moved, and four after, so the
        // game sees the new spot.
        GameDriver.frames(12);
        player().setPositionPixels(x, y);
        GameDriver.frames(4);
    }

    @Test
    public void heldLeftWalksIntoTheWall() throws Exception {
        int y = player().getPixelY();
        // Start right of 24, so the hold must move the player to reach it.
        assertTrue(player().getPixelX() > 24);
        GameDriver.hold(GameDriver.LEFT, 40);
        // the wall is column 0; the 16 px body stops at its tile centre 24
        assertEquals(24, player().getPixelX());
        assertEquals(y, player().getPixelY());
    }

    @Test
    public void onePressedKeyWalksThroughThePassages() throws Exception {
        // from odd pixels, which the corner slide (2 px a frame) steps over: the gap of row 10
        // (columns 24, 25), then the passage of column 15 (rows 4, 5)
        standAt(397, 152);
        GameDriver.hold(GameDriver.DOWN, 20);
        // The tiles are 16 px (512 / 32). 184 is the centre of row 11 (11 * 16 + 8), one row past
        // the gap.
        assertTrue("below row 10 at y " + player().getPixelY(), player().getPixelY() >= 184);
        standAt(216, 83);
        GameDriver.hold(GameDriver.RIGHT, 20);
        // 264 is the centre of column 16 (16 * 16 + 8), past column 15.
        assertTrue("beyond column 15 at x " + player().getPixelX(), player().getPixelX() >= 264);
    }

    @Test
    public void theCameraAndTileLayersStopAtTheMapEdge() throws Exception {
        standAt(470, 40);
        // 512 px map, 360 px view
        assertEquals(152, GameScreen.camX >> 8);
        assertEquals(0, GameScreen.camY >> 8);
        assertEquals(152, Panel.getScrollX(0));
        // The screen position is the map position less the camera: 470 - 152 = 318.
        assertEquals(470 - 152, player().screenX);
    }

    @Test
    public void theVaultNeedsFreeGroundBeyondTheCover() throws Exception {
        // row 8, columns 3..6 are cover; row 10 is wall
        standAt(72, 152);
        assertEquals(11, player().state);
        assertEquals(1028, player().coverDirection);
        GameDriver.hold(GameDriver.UP, 16);
        // 104 is the centre of row 6.
        assertTrue("vaulted to y " + player().getPixelY(), player().getPixelY() <= 104);
        // y 120 is the centre of row 7, on the other side of the cover.
        standAt(72, 120);
        assertEquals(11, player().state);
        GameDriver.hold(GameDriver.DOWN, 16);
        assertEquals(120, player().getPixelY());
    }
}
