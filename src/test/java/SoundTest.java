/*
 * Checks the sound and vibration switches of the main menu by driving the game through GameDriver
 * and reading GameScreen's currentPlayer and currentSong fields by reflection. The tests run in
 * name order, and each one begins with GameDriver.start(). The pause test turns sound on only when
 * it is off, so it works from whatever state the first test leaves behind. The vibration test puts
 * a dynamic proxy over the microemu Device to record vibrate calls, and always restores the real
 * device afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Music, effects and vibration: the menu's Sound and Vibration items, pause and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /** Main menu item ids (tools/makedata.py MAIN_MENUS). */
    private static final int PLAY_ITEM = 120, SOUND_ITEM = 123, VIBRATION_ITEM = 124;

    /**
     * Fetched fresh on each call, so a null result means no music is loaded or the player was
     * released.
     */
    private static Player player() {
        return (Player) GameDriver.get(GameScreen.class, "currentPlayer");
    }

    /**
     * The index of the song now asked for; once sound is switched off it becomes -1.
     */
    private static int song() {
        return ((Integer) GameDriver.get(GameScreen.class, "currentSong")).intValue();
    }

    @Test
    public void atBootSoundIsOffAndTheSoundItemSwitchesTheMusic() throws Exception {
        GameDriver.start();
        GameDriver.frames(5);
        // the menu's start entry asked for music 0, but state 1 turned sound off
        assertFalse(GameScreen.musicEnabled);
        assertNull(player());
        // Each choice toggles sound, and the two frames let the game loop act on the toggle before
        // the checks.
        GameDriver.choose(SOUND_ITEM);
        GameDriver.frames(2);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(0, song());
        assertEquals(Player.STARTED, player().getState());
        // Kept so that its CLOSED state can still be checked after the field has been cleared.
        Player music = player();
        GameDriver.choose(SOUND_ITEM);
        GameDriver.frames(2);
        assertFalse(GameScreen.musicEnabled);
        assertNull(player());
        assertEquals(-1, song());
        assertEquals("released", Player.CLOSED, music.getState());
    }

    @Test
    public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        GameDriver.start();
        // Sound is turned on only when it is off, so the test does not depend on what earlier
        // tests left.
        if (!GameScreen.musicEnabled) {
            GameDriver.choose(SOUND_ITEM);
            GameDriver.frames(2);
        }
        // an interruption in the menu
        assertEquals(0, song());
        // Calls pauseApp directly, as the platform does on an interruption; the player must be
        // gone at once, and the menu song must come back within 3 s of startApp.
        JYWrapper.wrapperInstance.pauseApp();
        assertNull(player());
        JYWrapper.wrapperInstance.startApp();
        GameDriver.waitFor("the menu music again", () -> song() == 0, 3000);
        // the right soft key in the game, then Resume
        GameDriver.select(PLAY_ITEM);
        GameDriver.playMap0();
        assertEquals(3, song());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the pause menu", () -> GameDriver.state() == 6 && player() == null, 3000);
        // Ten more frames show that the pause menu does not restart the music by itself.
        GameDriver.frames(10);
        assertNull(player());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the scene music again", () -> GameDriver.state() == 4 && song() == 3, 3000);
        assertEquals(Player.STARTED, player().getState());
        // asked for again while it plays, the song goes on
        Player music = player();
        // Asking again for the song that is already playing must keep the same Player object.
        GameScreen.playMusic(3, true);
        assertSame(music, player());
    }

    @Test
    public void menuVibrationItemVibratesTheDevice() throws Exception {
        GameDriver.start();
        final Device device = DeviceFactory.getDevice();
        final StringBuffer calls = new StringBuffer();
        // Every call is passed on to the real device, and each vibrate argument is recorded with a
        // trailing space, so a single 1500 call leaves "1500 ".
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            calls.append(args[0]).append(' ');
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            GameDriver.choose(VIBRATION_ITEM);
            GameDriver.frames(2);
            // If the first choice switched vibration off, a second choice turns it back on; even
            // so, the assertion allows only the one recorded 1500 call.
            if (!GameScreen.vibrationEnabled) {
                GameDriver.choose(VIBRATION_ITEM);
                GameDriver.frames(2);
            }
            assertTrue(GameScreen.vibrationEnabled);
            assertEquals("1500 ", calls.toString());
        } finally {
            // Runs even when an assertion fails, so later tests use the real device and not the
            // proxy.
            DeviceFactory.setDevice(device);
        }
    }
}
