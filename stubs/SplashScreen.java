// Stand-in for the splash/purchase SDK screen, which cannot be had: JYWrapper shows it at start and
// GameScreen opens it as the purchase prompt. This plain version shows a splash for a moment, then
// starts the game. No request goes to the network: the start request is answered on this machine.
// The purchase prompt always answers unpaid (Pointer stays unregistered, nothing is paid): a key
// ends the game at the full-version prompt (mode 0) and returns to it from a charge dialog.

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends Canvas implements Runnable
{
    /** Id of the pending request; null = none. */
    public static String currentRequest;

    /** run() waits while this is true. */
    public volatile boolean paused;
    /** True once the splash is over and the game has been started. */
    public volatile boolean finished;

    /** True for the purchase prompt, false for the splash. */
    private boolean prompt;
    /** The prompt's mode: 0 the full-version prompt, else a charge dialog. */
    private int mode;

    /** Covers the whole device screen, as the game canvas does. */
    public SplashScreen() {
        setFullScreenMode(true);
    }

    /**
     * Starts a request. Nothing is sent anywhere: run() answers it.
     */
    public void startRequest(String id) {
        currentRequest = id;
    }

    /**
     * Shows the splash for about 1.5 s, answers the request and starts the game.
     */
    public void run() {
        while (paused) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        repaint();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        currentRequest = null;
        finished = true;
        JYWrapper.wrapperInstance.resumeSuper();
    }

    /**
     * Shows the purchase prompt: pauses the game and answers unpaid.
     */
    public static void show(Object game, int mode) {
        JYWrapper.wrapperInstance.pauseSuper();
        SplashScreen screen = new SplashScreen();
        screen.prompt = true;
        screen.mode = mode;
        Display.getDisplay(JYWrapper.wrapperInstance).setCurrent(screen);
    }

    protected void keyPressed(int keyCode) {
        // Unpaid: the full version is not handed on, so the game ends as its own exit does; a
        // charge dialog goes back to the game (resumeSuper makes the game canvas current again).
        if (prompt && mode == 0) {
            JYWrapper.wrapperInstance.destroyApp(true);
        } else if (prompt) {
            JYWrapper.wrapperInstance.resumeSuper();
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (prompt) {
            g.drawString("Full version not purchased", w / 2, h / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawString("Press any key", w / 2, h / 2 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("Action Game", w / 2, (h - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
