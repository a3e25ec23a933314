import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the game's global state as static fields, so every instance of this screen shares one copy
 * of the state.
 */
public final class GameScreen extends GameCanvas {
    private static int currentState;
    private static int pendingState;
    private static boolean stateChangeRequested;
    private static boolean stateChanging;
    public static int viewWidth;
    public static int viewHeight;
    private static int level = 1;
    private static int subLevel = 0;
    private static boolean paused = false;
    private static int frameCounter = 0;
    private static int selectedIndex = -1;
    private static int menuIndex = 0;
    private static int menuCount;
    private static int lastMenuIndex = -1;
    private static int menuScroll = 0;
    private static Panel mainPanel;
    private static boolean panelVisible = false;
    private static boolean dialogVisible = false;
    private static int[] levelOrder = {1, 2, 3, 4, 5};
    private static int[] levelScores;
    public static boolean soundOn;
    private static StringBuffer textBuffer;
    private static Panel dialogPanel;
    public static int score;
    private static int displayScore;
    private static int scoreDelta;
    public static int money;
    public static int lives;
    private static boolean gameOver;
    public static boolean levelComplete;
    public static int difficulty = 0;
    private static boolean mapLoaded = false;
    private static byte[] mapData = null;
    private static int mapDataLength = 0;
    private static byte[] tileData = null;
    private static int tileDataLength = 0;
    private static int[] tileIndices;
    private static int cameraTargetX = -1;
    private static int cameraTargetY = -1;
    private static boolean cameraLocked = false;
    private static Image backBuffer;
    /**
     * The back buffer starts at 80x80.
     */
    private static int bufferWidth = 80;
    private static int bufferHeight = 80;
    private static Graphics bufferGraphics;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileSize;
    // Quarter-wave sine table: 0..90 degrees, fixed point with 16384 = 1.0
    private static int[] sinTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240,
            4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
            9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365,
            12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726,
            14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083,
            16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    private static boolean shaking;
    public static int shakeAmount;
    private static int[] timers = new int[12];
    private static Image overlayImage;
    /**
     * One duration per slot of timers, so both arrays must stay 12 long and in the same order; the
     * first four slots use 200 and the rest use 100.
     */
    private static int[] timerDurations = {200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100};
    public static boolean vibrationOn;
    public static boolean musicOn;
    private static boolean musicPlaying;
    private static Player musicPlayer;
    private static int currentTrack = -1;
    private static int musicVolume = 0;
    private static int queuedTrack = -1;
    private static int lastTrack = -1;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static int pendingSound = -1;
    private static boolean soundLoaded;
    private static int loadProgress;
    private static boolean firstFrame = true;
    static boolean loading = false;
    private static Panel popupPanel = null;
    private static int popupX;
    private static int popupY;
    private static boolean popupActive = false;
    private static Actor selectedActor = null;
    private static byte[][] levelData;
    private static int levelDataIndex = 0;
    private static int levelDataCount = 0;
    private static byte[][] scriptData = null;
    public static int scriptIndex = -1;
    private static int[] pathX = null;
    private static int[] pathY = null;
    private static int[] pathCost = null;
    private static int[] pathParent = null;
    private static int pathLength = 0;
    private static int pathStart = 0;
    private static int pathEnd = 0;
    private static int pathStep = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int cursorFrame = 0;
    private static Panel infoPanel;
    private static Panel statusPanel;
    private static int[] statusValues;
    private static int dragStartX = -1;
    private static int dragStartY = -1;
    private static int dragEndX = -1;
    private static int dragEndY = -1;
    private static int messageTimer = 0;
    private static String message = null;
    private static int messageColor = 0;
    private static Panel messagePanel = null;
    private static Panel[] panels;
    private static int[] panelX;
    private static int[] panelY;
    private static boolean[] panelVisibleFlags;
    static byte[] saveData;
    private static int saveDataLength = 0;
    private static short[] tileMap;
    private static byte[] tileFlags;
    private static int floatTextCount = 0;
    /**
     * Fixed capacity of 38 floating texts; floatTextIndex and floatTextCount index into this
     * array, so they must stay below 38.
     */
    private static FloatText[] floatTexts = new FloatText[38];
    private static int floatTextIndex = 0;
    /**
     * Fixed capacity of 600 actors, with actorCount tracking how many slots are in use; the
     * parallel per-actor arrays below are indexed by the same slot number.
     */
    static Actor[] actors = new Actor[600];
    static int actorCount = 0;
    static short[] actorTypes;
    private static boolean[] actorActive;
    static short[] actorHealth;
    static int[] actorX;
    static byte[] actorState;
    static int[] actorY;
    static int[] actorTargetX;
    static int[] actorTargetY;
    static int[] actorSpeed;
    static int[] actorTimer;
    private static int focusedActorIndex = -1;
    static boolean selectionMode = false;
    private static boolean multiSelect = false;
    static boolean attackMode = false;
    static Actor targetActor = null;
    static boolean targetLocked = false;
    /**
     * Group selection holds at most 10 actors, so selectedCount must not exceed 10.
     */
    private static Actor[] selectedActors = new Actor[10];
    private static int groupIndex = -1;
    private static int selectedCount = 0;
    private static int scrollOffsetX = 0;
    private static int scrollOffsetY = 0;
    private static int scrollSpeed = 1;
    private static int[] waveData;
    private static int waveIndex = 0;
    private static int waveTimer;
    private static int spawnX = -1;
    private static int spawnY = -1;
    private static int spawnCount = 0;
    private static Panel[] buildPanels = null;
    private static int buildSelection = -1;
    private static int buildTarget = -1;
    private static boolean buildMode = false;
    private static int buildCost = 0;
    static int enemyCount = 0;
    static int allyCount = 0;
    private static int killCount = 0;
    private static int lossCount = 0;
    private static Actor bossActor = null;
    private static int bonusTimer = 0;
    private static int bonusCount = 0;
    private static int comboCount = 0;
    private static int comboTimer = 0;
    private static int elapsedSeconds;
    private static int elapsedFrames;
    private static boolean showHud = true;
    private static int[] statCounters = new int[7];
    private static int highlightedStat = -1;
    public static int[][] upgradeLevels = null;
    private static int[][] upgradeCosts = null;
    private static int[] unlockedItems = null;
    public static int itemCount = 0;
    public static int selectedItem = -1;
    private static boolean itemsDirty = true;
    private static byte[] recordData;
    private static int recordVersion;
    public static int unlockedLevels = 0;
    private static int[][] mapLayers;
    private static int[][] mapObjects;
    private static int[][] mapTriggers;
    private static int[][] mapRegions;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int zoom = 0;
    private static boolean zoomChanged = false;
    public static int[] levelStars;
    public static int totalStars = 0;
    public static int achievementCount = 0;
    public static int[] achievements;
    /**
     * Recent key presses are kept here, up to 160 entries, with keyHistoryLength counting the
     * filled part.
     */
    private static int[] keyHistory = new int[160];
    private static int keyHistoryLength = 0;
    /**
     * Each code is a 7-key sequence matched one key at a time, with its own progress counter. All
     * seven codes share the first three keys and the last key, and differ only in the middle keys.
     */
    private static int[] cheatCode1 = {16, 17, 7, 15, 10, 15, 17};
    private static int cheatCode1Progress;
    private static int[] cheatCode2 = {16, 17, 7, 9, 13, 15, 17};
    private static int cheatCode2Progress;
    public static boolean cheat2Enabled;
    private static int[] cheatCode3 = {16, 17, 7, 15, 9, 15, 17};
    private static int cheatCode3Progress;
    public static boolean cheat3Enabled;
    private static int[] cheatCode4 = {16, 17, 7, 15, 12, 15, 17};
    private static int cheatCode4Progress;
    private static boolean cheat4Enabled;
    private static int[] cheatCode5 = {16, 17, 7, 15, 13, 15, 17};
    private static int cheatCode5Progress;
    private static int[] cheatCode6 = {16, 17, 7, 15, 7, 15, 17};
    private static boolean cheat6Enabled;
    private static int cheatCode6Progress;
    private static int[] cheatCode7 = {16, 17, 7, 15, 15, 15, 17};
    private static int cheatCode7Progress;
    static Actor[] towers;
    static Actor selectedTower;
    private static int maxTowers = 8;
    private static boolean towersChanged;
    public static FloatText[] effects;
    public static PlayerCharacter player;
    public static boolean firstRun;
    private static int tickCount;
    private static int frameTime;
    /**
     * Timestamp of the previous tick, stored as a long so it can hold millisecond clock values
     * without overflow.
     */
    private static long lastTickTime;
    public static int gameSpeed;
    public static boolean fastForward;
    private static boolean fastForwardPressed;
    private static int[] layoutSizes;
    private static int[] speedSteps;
    static final int[] palette;

    static {
        // Colours here are packed ARGB ints: -16777216 is opaque black (0xFF000000), -1 is opaque
        // white, and -65536 is opaque red (0xFFFF0000).
        int[] menuColors = {-11575599, -16777216, -1, -16777216, -7829368, -16777216, -16777216, -16777216, -16711936,
                -16777216, -65536, -16777216, -6241281, -16777216};
        int[] hudColors = {-11548207, -1, -16761439, -11548207, -7829368, -16777216, -65536, -16777216, -1, -16777216};
        firstRun = true;
        gameSpeed = 0;
        fastForward = false;
        fastForwardPressed = false;
        layoutSizes = new int[]{224, 30, 35, 14, 10, 7, 12};
        speedSteps = new int[]{0, 3, 4};
        // Unlike the menu colours, these are mostly plain RGB values with no alpha byte (255 is
        // 0x0000FF, 16777215 is 0xFFFFFF), mixed with -1 entries.
        palette = new int[]{255, -1, 16777215, -1, 0, -1, 65280, -1, 16711680, -1, 8355711, 0, 16711680, 16777215, 16777215,
                0, 15885601, -1, 16450126, 16162232, 2622973, 9733366, 15885601, 16777215};
    }

    /**
     * Only records the request: the switch to the new state happens later, once
     * stateChangeRequested is seen, so calling this mid-frame never changes currentState directly.
     * A second call before that point overwrites pendingState, and only the last requested state
     * is kept.
     */
    public static void requestState(int state) {
        // State 4 also turns off GameState input while the transition runs; no other state does,
        // and this method never turns input back on.
        if (state == 4) {
            // Both branches set the same 300-tick transition timer, so the state value only
            // affects input handling here.
            GameCanvas.stateTimer = 300;
            GameState.inputEnabled = false;
        } else {
            GameCanvas.stateTimer = 300;
        }
        // pendingState is written before the flag is raised so that whoever sees
        // stateChangeRequested finds the target state already in place.
        pendingState = state;
        stateChangeRequested = true;
    }
}
