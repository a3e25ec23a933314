/*
 * Plays the whole cut-scene of trigger 60 in one test and one game, checking at each step the
 * private GameScreen fields that field and intField read through reflection. pixel reads the
 * off-screen buffer to see the dialog box drawn over the dimmed scene. walkIntoTheCutScene is also
 * used by ScriptSkipTest, and it needs the player at map 0's starting point, since it walks a
 * fixed path from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scripted events (tools/makedata.py, map 0): the trigger 60 ('a') starts entry 2, which glides the
 * camera, walks the guard 30, has him speak (event 24, its callback 25 turns the camera to him) and
 * asks a choice whose second answer runs event 21 (entry 4: caption, bars, music).
 */
public class ScriptTest {

    static Object field(String name) {
        return GameDriver.get(GameScreen.class, name);
    }

    static int intField(String name) {
        return ((Integer) field(name)).intValue();
    }

    /** A pixel of the game's off-screen buffer, RGB. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) GameDriver.get(GameCanvas.class, "buffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving only RGB.
        return rgb[0] & 0xffffff;
    }

    /** From the start, walks down a row and right into the zone of trigger 60. */
    static void walkIntoTheCutScene() throws Exception {
        PlayerCharacter player = GameScreen.activePlayer;
        // With 16 px tiles, y 104 lies in row 6 (104 / 16 = 6.5).
        GameDriver.walk(GameDriver.DOWN, () -> player.getPixelY() >= 104, "row 6");
        GameDriver.walk(GameDriver.RIGHT, () -> GameScreen.hasEvent(), "trigger 60");
        GameDriver.frames(2);
    }

    @Test
    public void theTriggerPlaysACutSceneWithTheGuardsDialogAndAChoice() throws Exception {
        GameDriver.start();
        GameDriver.select(123);                                    // Sound on
        GameDriver.press(GameDriver.FIRE);
        // This only places the cursor on Play; playMap0's FIRE is what fires it.
        GameDriver.select(120);                                    // Play
        GameDriver.playMap0();
        walkIntoTheCutScene();
        assertFalse("no control during the event", GameScreen.actorsActive);
        assertTrue("skippable", GameScreen.skippable);
        assertEquals("cut-scene music", 2, intField("currentSong"));
        assertEquals("letter-box bars", 1, intField("transitionKind"));

        GameDriver.waitFor("the guard's dialog", () -> intField("queueStep") == 2, 5000);
        // queueBegin indexes the parallel arrays queueTexts and queueSpeakers for the dialog on
        // show.
        int slot = intField("queueBegin");
        assertEquals(250, ((int[]) field("queueTexts"))[slot]);
        assertEquals("speaker", 30, ((int[]) field("queueSpeakers"))[slot]);
        // A white pixel at y 172 is the box's top line, and a non-black pixel at y 60 shows the
        // scene is still drawn, dimmed.
        GameDriver.waitFor("the box's top line over the dimmed scene", () -> pixel(5, 172) == 0xffffff
                && pixel(5, 60) != 0, 2000);
        // camX holds pixels shifted left by 8, so >> 8 gives the pixel column.
        assertEquals("the camera glided", 120, GameScreen.camX >> 8);
        Actor guard = Actor.findById0(30);
        assertEquals("the guard walked", 168, guard.getPixelX());
        assertEquals(104, guard.getPixelY());

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the choice", () -> field("choiceDialogs") != null && intField("queueStep") == 2, 5000);
        // The callback has moved the camera left of 120.
        assertTrue("the dialog's callback turned the camera", GameScreen.camX >> 8 < 120);
        GameDriver.press(GameDriver.DOWN);
        // DOWN moves the choice from index 0 to the second answer.
        assertEquals(1, intField("choiceSelected"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the second answer's caption",
                () -> GameCanvas.getText(227).equals(field("outputText")), 3000);
        assertEquals("its bars", 3, intField("transitionKind"));

        GameDriver.waitFor("the end of the event", () -> !GameScreen.hasEvent(), 5000);
        assertEquals("its last record's music", 3, intField("currentSong"));
        int x = GameScreen.activePlayer.getPixelX();
        // Ten frames of LEFT must move the player, showing that input reaches him again.
        GameDriver.hold(GameDriver.LEFT, 10);
        assertTrue("control is back", GameScreen.activePlayer.getPixelX() < x);
    }
}
