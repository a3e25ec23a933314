/*
 * Puts a configuration and splash stage in front of the game MIDlet. Construction reads a config
 * resource, passes it line by line to ConfigLoader, fills the key code table and applies the
 * settings. On success it shows a SplashScreen and starts its "BEG" request. The lifecycle methods
 * then route to the splash screen until its finished flag is set, and only after that to the
 * inherited game lifecycle. Without a config they go straight to the game.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;

public class JYWrapper extends JMIDlet
{
   public static JYWrapper wrapperInstance;
   public static boolean ready;

   /**
    * Key codes 0 to 20, read from the KEY section of the config.
    */
   private static int[] keyCodes = new int[21];
   
   public static ConfigLoader configLoader;
   public static int screenState;
   public static int frameCount;
   
   private static SplashScreen splashScreen;
   private Thread splashThread;
   /**
    * Decides whether the lifecycle methods go through the splash screen.
    */
   private static boolean configLoaded = false;

    public JYWrapper() 
    {
        wrapperInstance = this;
        
        configLoader = new ConfigLoader();
        
        readConfig: {
        // /Config1.ini is tried only when /Config.ini is absent; if neither exists the labelled
        // block is left and the game starts without a splash.
        InputStream is = getClass().getResourceAsStream("/Config.ini");
        if(is==null)
        {
        	is = getClass().getResourceAsStream("/Config1.ini");
        }
        if(is==null){
        configLoaded = false;
        		break readConfig;
        }
        try 
        {
            // Hand the config text to the loader one line at a time
            String text = ConfigLoader.readText(is);
            int length = text.length();
            int pos = 0;
            int lineStart = 0;
            // Lines end at \r, \n or \r\n, and the pair counts as one break, so no empty line is
            // passed for it; parseLine gets the start index and the exclusive end index.
            while (pos < length) {
                char ch = text.charAt(pos);
                if (ch == '\n' || ch == '\r') {
                    configLoader.parseLine(text, lineStart, pos);
                    pos++;
                    if (pos < length && text.charAt(pos) == '\n') {
                        pos++;
                    }
                    lineStart = pos;
                } else {
                    pos++;
                }
            }
            // A trailing line with no final break is passed only when two or more characters
            // remain.
            if (lineStart < length - 1) {
                configLoader.parseLine(text, lineStart, length);
            }
            for(int i=0;i<21;i++)
            {
                keyCodes[i]= configLoader.getInt("KEY", ""+i);
            }
            configLoaded = true;

            GameCanvas.applyConfig();
            
        } catch (Exception e) {
            // A failed read ends the MIDlet at once.
            configLoaded = false;
            e.printStackTrace();
            destroyApp(true);
            notifyDestroyed();
        }
        }

     if (configLoaded) {
            splashScreen = new SplashScreen();
            // Created paused; startApp unpauses it and runs it on its own thread.
            splashScreen.paused = true;
            Display.getDisplay(this).setCurrent(splashScreen);

            // The request is started only if none is pending.
            if (SplashScreen.currentRequest == null) {
                SplashScreen.currentRequest = "BEG";
                splashScreen.startRequest(SplashScreen.currentRequest);
            }           
        }
    }

    
     public void startApp() {        
        if (!configLoaded) {
            try {
                super.startApp();
            } catch (Exception e) {
            }
        } else {
                
            // The first call starts the splash thread; later calls show the splash again until it
            // finishes, then resume the game.
            if (splashThread == null) {
                splashScreen.paused = false;
                splashThread = new Thread(splashScreen);
                splashThread.start();
            } else {
                if (!splashScreen.finished) {
                    Display.getDisplay(this).setCurrent(splashScreen);
                } else {
                    try {
                        super.startApp();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
     
    public void destroyApp(boolean unconditional) {
        try {
            super.destroyApp(unconditional);
        } catch (Exception e) {
        }
    }
     public void pauseApp() {
        // A pause reaches the game only once the splash has run and finished.
        if (splashThread != null && splashScreen.finished) {
            super.pauseApp();
        }
    }
     /**
      * Pauses the game directly, skipping the splash checks.
      */
     public final void pauseSuper() {
        super.pauseApp();
    }
    
     /**
      * Resumes the game directly, skipping the splash checks; exceptions from startApp are
      * swallowed.
      */
     public final void resumeSuper() {
        try {
            super.startApp();
        } catch (Exception e) {
        }
    }
}
