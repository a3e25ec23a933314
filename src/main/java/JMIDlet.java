import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMIDlet extends MIDlet {

    public static JMIDlet instance;
    public static GameScreen gameController;

    public JMIDlet() {
        // Preload the game classes by name
        try {
            // Exceptions from the lookups are swallowed, so a class that fails to load does not
            // stop construction.
            String[] classNames = {"m", "j", "d", "l", "c", "k"};
            for (int i = 0; i < classNames.length; i++) {
                String name = classNames[i];
                if (!name.equals("XMessage") && !name.equals("XConnection")) {
                    Class.forName(name);
                }
            }
        } catch (Exception e) {
        }
        // The static instance is set after preloading, even when a lookup failed.
        instance = this;
    }

    // Called when MIDlet is started.
    // Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
    public void startApp() {
        // The controller is created once, so a resume after a pause reuses the existing game
        // state.
        if (gameController == null) {
            gameController = new GameScreen(this, Display.getDisplay(this));
            gameController.initialize();
        }

        // This runs on the first start and on every resume.
        gameController.processInput();
    }

    // Called when MIDlet is paused.
    public void pauseApp() {
        gameController.onShow();
    }

    // Called to signal the MIDlet to terminate.
    public void destroyApp(boolean unconditional) {
        // Settings are saved and the game state is changed only if the game was started.
        if (gameController != null) {
            GameScreen.saveSettings();
            GameCanvas.screenState = -1;
        }
    }
}
