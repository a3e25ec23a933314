import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{
    private static boolean s_isActive;
    public static int s_minutes;
    public static int s_seconds;

    private static int s_resultMode = -1;
    private static int s_scrollOffset = 0;
    // Number of rows for the current result mode
    private static int s_totalRows;
    private static int s_page = -1;
    private static Panel s_resultPanel;
    private static boolean s_hasValidConstraint = false;
    private static boolean s_hasDifficulty = false;
    private static int s_id[] = { 1, 2, 3, 4, 5 };
    // Row of six values describing the current entry
    private static int s_levelConstraint[];
    public static boolean s_showVertical;
    // Accumulated display text for the result screen
    private static StringBuffer s_resultText;
    public static int s_nextScreen;
    private static int s_transitionStyle;
    private static int s_nextSubMode;
    public static int s_subIndex;
    public static int m_frame = 0;

    // Byte buffer read and written by the readXxx()/writeXxx() helpers.
    private static byte m_stageData[] = null;
    // Current position inside m_stageData.
    private static int m_playhead = 0;
    // Previous buffer and position, kept by setBuffer() for restoreBuffer().
    private static byte m_accessory[] = null;
    private static int m_eventSpriteID = 0;

    private static int s_typeArray[];
    private static int s_luckyBagDistance = -1;
    private static int s_luckyBagAmount = -1;
    private static int s_auxTable[];
    private static int s_auxValue;
    public static int m_unlockedStages;
    private static int m_backColumn[] = new int[12];

    private static Image bgImage;

    private static int s_dialogSelectIndex = -1;
    private static int s_textBoardBottom;
    private static byte m_collisionTiles[][];
    private static int m_curBgIndex = 0;
    public static int m_eventIndex = -1;
    static boolean s_stageFlag = false;
    static int s_topGap = 0;

    public static int m_map = 0;
    public static int m_stageIndex = 0;
    public static int m_stageParams[];
    public static int m_highTierBoost = 0;
    public static int s_gameMode = 0;
    public static int s_levelIds[];
    private static boolean m_requireRTC;

    public static FloatText sprites[];
    public static GameEngine gameEngine;
    public static boolean m_isGood;

    /** 初始化结果面板显示内容 */
    private static void prepareResultInfo() {
        s_resultText = new StringBuffer();
        s_hasValidConstraint = false;
        s_hasDifficulty = false;

        if (m_backColumn[0] == 0) {
            s_hasValidConstraint = true;
            s_hasDifficulty = true;
        }

        switch (s_resultMode) {
            case 0:
                int breakingType = s_id[s_scrollOffset];
                s_levelConstraint = new int[6];
                System.arraycopy(getRowB(breakingType), 0, s_levelConstraint, 0, 6);
                s_totalRows = s_id.length;
                if (s_levelConstraint[0] <= m_backColumn[2]) {
                    s_hasValidConstraint = true;
                } else if (s_levelConstraint[0] - 1 > m_backColumn[2]) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getString(149));
                s_resultText.append(s_levelConstraint[3]);
                s_resultText.append("\n");
                break;
            case 1:
                s_levelConstraint = getRowC(s_scrollOffset);
                s_totalRows = 5;
                if (s_levelConstraint[0] <= m_backColumn[6]) {
                    s_hasValidConstraint = true;
                } else if (s_levelConstraint[0] - 1 > m_backColumn[6]) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getString(150));
                s_resultText.append(s_levelConstraint[3]);
                s_resultText.append("\n");
                break;
            case 2:
                s_levelConstraint = getRowC(s_scrollOffset + 5);
                s_totalRows = 5;
                // prev = threshold of the previous row (own threshold for the first row)
                int prev = s_levelConstraint[3];
                if (s_scrollOffset > 0) {
                    prev = getRowDCell(s_scrollOffset + 5 - 1, 3);
                }
                if (m_backColumn[1] >= s_levelConstraint[3]) {
                    s_hasValidConstraint = true;
                } else if (m_backColumn[1] < prev
                        && s_scrollOffset != 0) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                s_resultText.append(GameCanvas.getString(151));
                s_resultText.append(s_levelConstraint[3] - prev);
                s_resultText.append("\n");
                break;
            case 3:
                s_levelConstraint = getRowC(s_scrollOffset + 10);
                s_totalRows = 5;
                // id[0]: type; id[3]: threshold
                int type = s_levelConstraint[0];
                if (type == 10) {
                    if (m_backColumn[9] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 11) {
                    if (m_backColumn[10] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 12) {
                    if (m_backColumn[3] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 13) {
                    if (m_backColumn[5] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                } else if (type == 14) {
                    if (m_backColumn[11] == s_levelConstraint[3]) {
                        s_hasValidConstraint = true;
                    }
                }
                appendInfoLines();
                if (type == 10) {
                    s_resultText.append(GameCanvas.getString(154));
                } else if (type == 11) {
                    s_resultText.append(GameCanvas.getString(156));
                } else if (type == 12) {
                    s_resultText.append(GameCanvas.getString(155));
                } else if (type == 13) {
                    s_resultText.append(GameCanvas.getString(157));
                } else if (type == 14) {
                    s_resultText.append(GameCanvas.getString(158));
                }
                // -1: no value, show placeholder text
                if (s_levelConstraint[3] == -1) {
                    s_resultText.append(GameCanvas.getString(159));
                } else {
                    s_resultText.append(s_levelConstraint[3]);
                }
                s_resultText.append("\n");
                break;
            case 4:
                s_levelConstraint = getRowC(s_scrollOffset + 15);
                s_totalRows = 2;
                int type2 = s_levelConstraint[0];
                if (type2 == 16 && m_isGood) {
                    s_hasValidConstraint = true;
                } else if (type2 == 15
                        && s_levelConstraint[3] + m_backColumn[8] > 2147483000) {
                    s_hasDifficulty = true;
                }
                appendInfoLines();
                break;
        }

        if (s_resultPanel != null && s_levelConstraint != null) {
            s_resultPanel.setAction(s_levelConstraint[5], -1);
            s_resultPanel.setPosition(180, 130);
        }

        if (s_hasDifficulty || s_hasValidConstraint) {
            setPendingMove(-1, 2, false);
        } else {
            setPendingMove(12, 2, false);
        }

        s_showVertical = true;
    }

    private static void appendInfoLines() {
        s_resultText.append("\n");

        s_resultText.append(GameCanvas.getString(143));
        int salesLimit = s_levelConstraint[1];
        s_resultText.append(GameCanvas.getString(salesLimit));
        s_resultText.append("\n");
        s_resultText.append(GameCanvas.getString(145));
        int currentSales = s_levelConstraint[2];
        s_resultText.append(GameCanvas.getString(currentSales));
        s_resultText.append("\n");

        s_resultText.append(GameCanvas.getString(144));
        s_resultText.append(s_levelConstraint[4]);
        if (s_levelConstraint[0] == 15) {
            s_resultText.append("\u052a\ufffd\ufffd\ufffd\ufffd\ufffd");
        }
        s_resultText.append("\n");
    }

    public static boolean canPlaceKey(int keyCode) {
        if (keyCode == 32) return m_map == 0;
        return keyCode != 12;
    }

    /** 判断按键是否为特殊功能键 */
    public static boolean isPowerKey(int keyCode) {
        return (keyCode >= 10 && keyCode <= 15) ||
        (keyCode == 2 || keyCode == 1) ||
        keyCode == 17 ||
        keyCode == 27 ||
        keyCode == 25 ||
        keyCode == 26 ||
        keyCode == 32;
    }

    public static boolean isDirectionKey(int keyCode) {
        boolean ret = (keyCode >= 10 && keyCode <= 15) ||
        (keyCode == 2 || keyCode == 1) ||
        keyCode == 17 ||
        keyCode == 27 ||
        keyCode == 25 ||
        keyCode == 26 ||
        keyCode == 32;
        if (keyCode == 1) {
            ret = false;
        }
        return ret;
    }

    public static String getFrameImagePath() {
        if (m_map == 0) {
            return "/F3.png";
        }
        if (m_map == 1) {
            return "/F4.png";
        }
        if (m_map == 2) {
            return "/F5.png";
        }
        if (m_map == 3) {
            return "/F6.png";
        }
        if (m_map == 4) {
            return "/F7.png";
        }
        if (m_map == 5) {
            return "/F8.png";
        }
        return null;
    }

    public static String getFrameImagePathAlt() {
        if (m_map == 0) {
            return "/F9.png";
        }
        if (m_map == 1) {
            return "/F10.png";
        }
        if (m_map == 2) {
            return "/F11.png";
        }
        if (m_map == 3) {
            return "/F12.png";
        }
        if (m_map == 4) {
            return "/F13.png";
        }
        if (m_map == 5) {
            return "/F14.png";
        }
        return null;
    }

    public static void initTileGrid() {
        for (int m_eventFlagID = 0; m_eventFlagID < 5; m_eventFlagID++) {
            if (!containsLayer(m_eventFlagID)) {
                continue;
            }
            FloatText spriteSet = sprites[m_eventFlagID + 6];
            // three resources per layer, fifteen per stage
            int eventOffset = (m_stageIndex * 3 * 5) + (m_eventFlagID * 3);
            Panel.loadLayer(m_eventFlagID, GameCanvas.loadResource(eventOffset + 0),
                GameCanvas.loadResource(eventOffset + 1), GameCanvas.loadResource(eventOffset + 2), spriteSet, (m_eventFlagID == 3) ? -1 : 0, 16, 0, 0);

        }

        int m_col, m_row, tile;
        m_row = Panel.getLayerRows(0);
        m_col = Panel.getLayerCols(0);
        m_collisionTiles = null;
        m_collisionTiles = new byte[m_row][m_col];
        // Translate the tiles of layer 4 into collision flags
        for (int row = 0; row < m_collisionTiles.length; row++) {
            for (int col = 0; col < m_collisionTiles[row].length; col++) {
                tile = Panel.getTile(4, row, col) & 0xFF;
                m_collisionTiles[row][col] =
                    (byte)(
                        (tile == 0x01) ? 0
                        : (tile == 0x02) ? 66
                        : (tile == 0x03) ? 0x20
                        : (tile == 0x04) ? 67
                        : (tile == 0x05) ? 0x51
                        : (tile == 0x06) ? 0x04
                        : (tile == 0xff) ? 1
                        : 0);
            }
        }

        Panel.releaseLayer(4);
        updateEntities();
    }

    static void advanceScene() {
        // Find Map next event index.
        int eventIndex = findEvent(Input.nextMapEvent);
        executeEvent(eventIndex);

        Input.eventHandled = true;
    }

    private static void returnToMenu() {
        int cmdCode = findEvent(Input.menuEvent);
        executeEvent(cmdCode);
        Input.eventHandled = true;
    }

    private static void startGame(int selectedTitle) {
        Input.reset();

        if (selectedTitle == -1) {
            if (!m_isGood && m_unlockedStages >= 2) {
                applyResultScore(101);
                return;
            }
            selectedTitle = nextState(m_map);
        }

        if (!Pointer.registered && selectedTitle != 0) {
            Pointer.pendingCommand = "4";
            SplashScreen.show(JMIDlet.gameController, 0);
        }
        m_map = selectedTitle;
        m_requireRTC = false;
        s_nextScreen = 1;
        s_transitionStyle = 1;
        s_nextSubMode = 4;
        setMode(3);
    }

    public static void startStage(int boatType) {
        m_stageIndex = boatType;
        s_nextScreen = 3;
        s_transitionStyle = 0;
        s_nextSubMode = 4;
        setMode(3);
    }

    private static void applyResultScore(int screenID) {
        // 102: stage cleared, add up the earnings
        if (screenID == 102) {
            s_levelIds[2] = s_levelIds[1] * m_stageParams[1];
            s_levelIds[4] = s_levelIds[3] * m_highTierBoost;
            s_levelIds[6] = s_levelIds[5] * gameEngine.maxSpeed;
            if (s_levelIds[1] != 0 || s_levelIds[3] != 0 || s_levelIds[5] != 0) {
                s_levelIds[0] = m_stageParams[3];
            }
            s_levelIds[0] = s_levelIds[0] + s_levelIds[2] + s_levelIds[4] + s_levelIds[6];
            if (s_levelIds[0] < 0) {
                s_levelIds[0] = 0;
            }
            s_gameMode = gameEngine.maxSpeed;
            gameEngine.health = m_backColumn[8];
            if (2147483000 >= gameEngine.health + s_levelIds[0]) {
                gameEngine.health += s_levelIds[0];
            }
            captureState();
            if (m_map >= m_unlockedStages && m_unlockedStages < 6) {
                m_unlockedStages++;
            }
            if (!m_isGood && m_unlockedStages >= 2) {
                m_unlockedStages = 2;
                enqueueDialog(60, -1, -1, -1);
            }
            saveSettings();
        }

        Input.resultScreenId = screenID;
        s_nextScreen = 4;
        s_transitionStyle = 1;
        if (screenID == 103) {
            s_transitionStyle = 0;
        }
        s_nextSubMode = 6;
        setMode(3);
    }

    /** 加载精灵 */
    public static FloatText loadSpriteWithFlags(int spriteID, int frameMask, boolean horizontalFlip, boolean verticalFlip, boolean is16BitSprite) {
        return createSprite(spriteID, frameMask, 0, 0, horizontalFlip, verticalFlip, is16BitSprite);
    }

    /** 加载精灵：包含水平翻转和垂直翻转选项 */
    public static FloatText loadSpriteSimple(int spriteID, int frameMask, boolean horizontalFlip, boolean verticalFlip) {
        return createSprite(spriteID, 1, 0, 0, horizontalFlip, verticalFlip, false);
    }

    /**
     * 加载精灵
     *
     * @param spriteID         sprite resource id
     * @param frameMask        part mask; (1 << i) selects part i
     * @param spriteOriginID   unused
     * @param inheritPart      unused
     * @param horizontalFlip   apply the flip to the selected parts
     * @param verticalFlip     together with horizontalFlip, flips the whole sprite
     * @param is16BitSprite    passed to setExtended() on the loaded sprite
     * @return the loaded FloatText instance, or null if the resource is too short
     */
    private static FloatText createSprite(int spriteID, int frameMask, int spriteOriginID, int inheritPart, boolean horizontalFlip, boolean verticalFlip, boolean is16BitSprite) {
        byte rawData[];
        if ((rawData = GameCanvas.loadResource(spriteID)).length <= 26) {
            return null;
        }
        FloatText theFloatText = new FloatText();
        theFloatText.load(rawData, 0);
        if (is16BitSprite) {
            theFloatText.setExtended(true);
        }
        int testID = 0;
        while ((frameMask >> testID) != 0 && testID < theFloatText.partCount) {
            if ((((frameMask >> testID) & 1)) != 0 && horizontalFlip) {
                theFloatText.setPart(testID, 0, -1, -1);
            }
            testID++;
        }
        if (horizontalFlip && verticalFlip) {
            theFloatText.applyFlip();
        }
        return theFloatText;
    }

    /** 设置读写缓冲区，并保存上一个缓冲区 */
    public static void setBuffer(byte rawData[], int start) {
        if (m_stageData != null) {
            m_accessory = m_stageData;
            m_eventSpriteID = m_playhead;
        }
        m_stageData = rawData;
        if (start < 0) {
            start = 0;
        }
        m_playhead = start;
    }

    /** 恢复上一个缓冲区 */
    public static void restoreBuffer() {
        m_stageData = m_accessory;
        m_playhead = m_eventSpriteID;
    }

    /** 检查当前指针位置 */
    public static int getReadPos() {
        return m_playhead;
    }

    /** 检查指针是否最后 */
    public static boolean hasMoreData() {
        return m_playhead < m_stageData.length;
    }

    /** 读取布尔值 */
    public static boolean readBoolean() {
        return (m_stageData[m_playhead++] & 0xFF) == 0x01;
    }

    /** 读取unsigned byte */
    public static int readUnsignedByte() {
        return m_stageData[m_playhead++] & 0xFF;
    }

    /** 读取unsigned short */
    public static int readUnsignedShort() {
        return (m_stageData[m_playhead++] & 0xFF) + ((m_stageData[m_playhead++] & 0xFF) << 8);
    }

    /** 读取byte */
    public static byte readByte() {
        return m_stageData[m_playhead++];
    }

    /** 读取short */
    public static short readShort() {
        return (short)((m_stageData[m_playhead++] & 0xFF) + ((m_stageData[m_playhead++] & 0xFF) << 8));
    }

    /** 读取int */
    public static int readInt() {
        return (m_stageData[m_playhead++] & 0xFF)
            | ((m_stageData[m_playhead++] & 0xFF) << 8)
            | ((m_stageData[m_playhead++] & 0xFF) << 16)
            | ((m_stageData[m_playhead++] & 0xFF) << 24);
    }

    private static void readIntArray(int buf[], int offset, int count) {
        for (int i = 0; i < count; i++) {
            buf[i] = readInt();
        }
    }

    /** 跳过指定数量的字节 */
    public static void skipBytes(int n) {
        m_playhead += n;
    }

    /** 写入布尔值到传入的缓存中 */
    private static void writeBoolean(boolean val) {
        m_stageData[m_playhead++] = (byte)(val ? 1 : 0);
    }

    /** 写入有符号 byte 到传入的缓存中 */
    private static void writeByte(int val) {
        m_stageData[m_playhead++] = (byte)val;
    }

    /** 写入unsigned short到传入的缓存中 */
    private static void writeShort(int val) {
        m_stageData[m_playhead++] = (byte)val;
        m_stageData[m_playhead++] = (byte)(val >> 8);
    }

    /** 写入signed int到传入的缓存中 */
    private static void writeInt(int val) {
        m_stageData[m_playhead++] = (byte)val;
        m_stageData[m_playhead++] = (byte)(val >> 8);
        m_stageData[m_playhead++] = (byte)(val >> 16);
        m_stageData[m_playhead++] = (byte)(val >>> 24);
    }

    /** 写入int数组到传入的缓存中 */
    private static void writeIntArray(int buf[], int offset, int count) {
        for (int i = 0; i < count; i++) {
            writeInt(buf[i]);
        }
    }

    public static void initGame() {
        bgImage = createButtonImage(128, 20, 12, 18, 10);
        s_levelIds = new int[7];
        int highTierBoost = 0;
        if (m_map > 5) {
            highTierBoost = 2;
        } else if (m_map > 3) {
            highTierBoost = 1;
        }
        m_highTierBoost = m_stageParams[highTierBoost + 4];
        s_gameMode = m_stageParams[2];
        resetState();
        resetCommands();
        initQueues();
        Actor.resetAll();
        clearText();
        clearPanels();
        setPaused(true);

        if (m_backColumn[10] == 0) {
            captureState();
            saveSettings();
        }

        restoreState();
        writeState(false, m_eventIndex);

        executeEvent(m_eventIndex);
    }

    public static void resumeScene() {
        if (bgImage == null) {
            bgImage = createButtonImage(128, 20, 12, 18, 10);
        }
        resetState();
        clearPanels();
        setPaused(true);
        restoreState();
        if (s_typeArray != null) {
            // Restore the saved state of the stage's items
            for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
                if ((actor.type == 14) && (actor.params[18] > 0)
                    || (actor.type == 61) && (actor.params[6] == 0)) {
                    for (int m_cmd = 0; m_cmd < 8; m_cmd++) {
                        if (actor.id
                            == s_typeArray[(m_stageIndex << 4) + m_cmd * 2]) {
                            new StringBuffer().append("\ufffd\ufffd\u05b5 - s_stage:").append(m_stageIndex)
                                .append(" actor.m_actorID:")
                                .append(actor.id).append(" ");
                            actor.setState(s_typeArray[(m_stageIndex << 4) + m_cmd * 2 + 1], true);
                            if (actor.isFalling()
                                || actor.isJumping()) {
                                adjustActor(actor, 1, 4,
                                    false);
                            }
                        }
                    }
                }
            }
            gameEngine.facing = s_typeArray[0x70];
            gameEngine.setPosition(s_typeArray[0x71],
                s_typeArray[0x72]);
        }

        writeState(false, m_eventIndex);

        executeEvent(m_eventIndex);
    }

    public static void allocStageState() {
        s_typeArray = new int[122];
    }

    public static void saveStageState( int entranceNum, int exitEventNumer) {
        int j = 0;
        if (s_typeArray == null) {
            s_typeArray = new int[122];
        }

        // 16 slots per stage: pairs of (actor id, state)
        Actor actor = Actor.lists[0];
        while (actor != null) {
            if ((actor.type == 14) && (actor.params[18] > 0)
                || (actor.type == 61) && (actor.params[6] == 0)) {
                s_typeArray[(m_stageIndex << 4) + (j << 1)] =
                    actor.id;
                s_typeArray[(m_stageIndex << 4) + (j << 1) + 1] =
                    actor.state;
                j++;
                new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd - s_stage:").append(m_stageIndex).append(" actor.m_actorID:")
                    .append(actor.id).append(" ");
            }
            actor = actor.next;
        }

        s_typeArray[0x70] = gameEngine.facing;
        s_typeArray[0x71] = entranceNum;
        s_typeArray[0x72] = exitEventNumer;
        s_typeArray[0x73 + m_stageIndex] = 1;

    }

    public static boolean hasStageState() {
        if (s_typeArray == null) {
            return false;
        }
        if (s_typeArray[0x73 + m_stageIndex] == 1) {
            return true;
        }
        return false;
    }

    /** 存储待处理的玩家移动 */
    private static void setPendingMove( int targetX, int targetY, boolean hasAnimation) {
        s_luckyBagDistance = targetX;
        s_luckyBagAmount = targetY;
    }

    /** 在字符串前后加上控制标记 */
    public static final String wrapWithMarkers( String strSpecial, int leftCodeIndex, int rightCodeIndex) {
        if (leftCodeIndex < 0) {
            leftCodeIndex = 0xff;
        }
        if (rightCodeIndex < 0) {
            rightCodeIndex = 0xff;
        }
        return new StringBuffer().append("\u0001").append((char)leftCodeIndex)
               .append(strSpecial).append("\u0001")
               .append((char)rightCodeIndex).toString();
    }

    // Little-Endian 2-byte signed (short)
    private static short readShortAt( byte buffer[], int offset) {
        return (short)((buffer[offset++] & 0xFF) | ((buffer[offset] & 0xFF) << 8));
    }

    private static boolean isNonZeroAt( byte buffer[], int offset) {
        return (buffer[offset] != 0);
    }

    /** 判断两个矩形相交 */
    public static boolean rectsIntersect( int rectA[], Actor actorA, int rectB[], Actor actorB) {
        int rectALeft = rectA[0];
        int rectATop = rectA[1];

        if (actorA != null) {
            rectALeft += actorA.getX();
            rectATop += actorA.getY();
        }

        int rectARight = rectALeft + rectA[2];
        int rectABottom = rectATop + rectA[3];

        int rectBLeft = rectB[0];
        int rectBTop = rectB[1];

        if (actorB != null) {
            rectBLeft += actorB.getX();
            rectBTop += actorB.getY();
        }

        return GameCanvas.rectsOverlap(rectALeft, rectATop, rectARight, rectABottom, rectBLeft, rectBTop, rectBLeft + rectB[2],
            rectBTop + rectB[3]);
    }

    /** 判断矩形是否包含另一个矩形 */
    public static boolean rectContains( int rectA[], Actor actorA, int rectB[], Actor actorB) {
        int rectALeft = rectA[0];
        int rectATop = rectA[1];

        if (actorA != null) {
            rectALeft += actorA.getX();
            rectATop += actorA.getY();
        }

        int rectBLeft = rectB[0];
        int rectBTop = rectB[1];

        if (actorB != null) {
            rectBLeft += actorB.getX();
            rectBTop += actorB.getY();
        }

        int mRectA[] = { rectALeft, rectATop, rectA[2], rectA[3] };
        int mRectB[] = { rectBLeft, rectBTop, rectB[2], rectB[3] };

        return (mRectA[0] > mRectB[0])
        && ((mRectA[0] + mRectA[2]) < (mRectB[0] + mRectB[2]))
        && (mRectA[1] > mRectB[1])
        && ((mRectA[1] + mRectA[3]) < (mRectB[1] + mRectB[3]));
    }

    /** 判断点是否在矩形中 */
    public static boolean pointInRect( int posX, int posY, int rect[]) {
        return (posX >= rect[0])
        && (posX <= (rect[0] + rect[2]))
        && (posY >= rect[1])
        && (posY <= (rect[1] + rect[3]));
    }

    // Returns a code for the first side of the rectangle the point lies outside of, or -1 if inside
    public static int outcode( int px, int py, int rx, int ry, int rw, int rh) {
        if (px < rx) {
            return 4112;
        }
        if (py < ry) {
            return 1028;
        }
        if (px > rx + rw) {
            return 8256;
        }
        if (py > ry + rh) {
            return 2304;
        }
        return -1;
    }

    public static boolean pointInRectOf( int posX, int posY, int rect[], Actor actor) {
        if (actor != null) {
            return (posX >= (actor.getX() + rect[0])) && (posX <= (actor.getX() + rect[0] + rect[2]))
            && (posY >= (actor.getY() + rect[1])) && (posY <= (actor.getY() + rect[1] + rect[3]));
        } else {
            return (posX >= rect[0]) && (posX <= (rect[0] + rect[2]))
            && (posY >= rect[1]) && (posY <= (rect[1] + rect[3]));
        }
    }

    public static int toFixed(int d) {
        return GameCanvas.toFixedPoint(d);
    }

    /*
     * Calculate the angle between two points
     */
    protected static final int computeAngle(final int ax,
                                            final int ay, final int bx, final int by) {
        int vAx = GameCanvas.toFixedPoint(ax);
        int vAy = GameCanvas.toFixedPoint(ay);
        int vBx = GameCanvas.toFixedPoint(bx);
        int vBy = GameCanvas.toFixedPoint(by);
        int angle = GameCanvas.atan2(
            (((vBx - vAx) << 8)), (-((vBy - vAy) << 8))); // -y => toward up
        angle = angle * 360;
        angle = angle >> 8;

        if (angle <= 90) {
            angle = 90 - angle;
        } else {
            angle = 360 + 90 - angle;
        }
        return angle;
    }

    static long squaredDistance(final int ax, final int ay, final int bx,
                                final int by) {
        long dx = ax - bx;
        long dy = ay - by;
        return ((dx * dx) + (dy * dy));
    }

    static long squaredDistanceBetween(final Actor lhs, final Actor rhs) {
        long distance = 0L;
        if (lhs != null && rhs != null) {
            distance = squaredDistance(lhs.getX(), lhs.getY(),
                rhs.getX(), rhs.getY());
        }
        return (distance);
    }

    /**
     * Approximated &radic;x^2+y^2
     */
    public static int approxHypot(final int x, final int y) {
        int a = (x < 0) ? -x : x;
        int b = (y < 0) ? -y : y;
        final int p;
        final int q;
        if (a < b) {
            p = a;
            q = b;
        } else {
            p = b;
            q = a;
        }
        return (246 * q + 102 * p) >> 8;
    }

}
