import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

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
    private static final int SOUND_ITEM = 123, VIBRATION_ITEM = 124;

    private static Player player() {
        return (Player) GameDriver.get(GameScreen.class, "currentPlayer");
    }

    private static int song() {
        return ((Integer) GameDriver.get(GameScreen.class, "currentSong")).intValue();
    }

    /** Moves the menu cursor down to the item (one frame per press, so no key repeat) and fires it. */
    private static void choose(int itemId) throws Exception {
        for (int i = 0; i < 20 && !GameDriver.get(Input.class, "cursor").equals(Input.findItem(itemId)); i++) {
            GameDriver.hold(GameDriver.DOWN, 1);
            GameDriver.frames(2);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(2);
    }

    @Test
    public void atBootSoundIsOffAndTheSoundItemSwitchesTheMusic() throws Exception {
        GameDriver.start();
        GameDriver.frames(5);
        // the menu's start entry asked for music 0, but state 1 turned sound off
        assertFalse(GameScreen.musicEnabled);
        assertNull(player());
        choose(SOUND_ITEM);
        assertTrue(GameScreen.musicEnabled);
        assertEquals(0, song());
        assertEquals(Player.STARTED, player().getState());
        choose(SOUND_ITEM);
        assertFalse(GameScreen.musicEnabled);
        assertNull(player());
        assertEquals(-1, song());
    }

    @Test
    public void pauseStopsTheMusicAndResumeRestartsIt() throws Exception {
        GameDriver.start();
        if (!GameScreen.musicEnabled) {
            choose(SOUND_ITEM);
        }
        assertEquals(0, song());
        JYWrapper.wrapperInstance.pauseApp();
        assertNull(player());
        JYWrapper.wrapperInstance.startApp();
        GameDriver.waitFor("the menu music again", () -> song() == 0, 3000);
        assertEquals(Player.STARTED, player().getState());
    }

    @Test
    public void vibrationSwitchedOnVibratesTheDevice() throws Exception {
        GameDriver.start();
        final Device device = DeviceFactory.getDevice();
        final Vector calls = new Vector();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            calls.addElement(args[0]);
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            choose(VIBRATION_ITEM);
            if (!GameScreen.cheatsEnabled) {
                choose(VIBRATION_ITEM);
            }
            assertTrue(GameScreen.cheatsEnabled);
            assertEquals("[1500]", calls.toString());
        } finally {
            DeviceFactory.setDevice(device);
        }
    }
}
