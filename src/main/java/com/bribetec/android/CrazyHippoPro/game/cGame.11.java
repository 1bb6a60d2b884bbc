package com.bribetec.android.CrazyHippoPro.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class cGame extends BaseCanvas implements Callback, Runnable {

    public static int[][] sharedTables;
    private static byte[] spriteStates;
    public static int stateValue;
    private static byte[] soundFlags;
    private static byte[] configBytes;
    static int frameCount;
    public static boolean pauseRequested;
    public static boolean bonusMode;
    private static String statusText;
    static boolean resumeRequested;
    private static short[] shortScratch;
    public static int scoreValue;
    public static int[] flagMasks;
    public static int buttonWidth;
    /**
     * Step ids run by runTask; cursor indexes this array.
     */
    private static int[] activeFrames;
    private static int languageIndex;
    public static boolean[] activeSlots;
    private static int currentMode;
    private static int cursor;
    /**
     * Loading ends when cursor reaches this value.
     */
    private static int cursorEnd;
    private static boolean confirmPressed;
    /**
     * True while the current loading step needs another frame.
     */
    private static boolean dirty;
    private static int idleFrames;
    private static int progressDivisor;
    private static int dataIndex;
    private static int noticeFrame;
    private static int bgIndex;
    private static int[] cacheKeys;
    private static int[][] bgTileSets;
    private static int viewWidth;
    private static int viewHeight;
    private static InputStream dataStream;
    private static int dataSource;
    private static int dataOffset;
    private static byte[][] dataBlocks;
    private static int[] intScratch;
    private static ResourceStore archive;
    static cGame instance2;
    public static int[][] layoutTables;
    public static int selectedItem;
    static int screenWidth = Settings.width;
    static int screenHeight = Settings.height;
    private static boolean hasMap = false;
    private static boolean mapReady = false;

    // dirty slot mask
    static int dirtyMask = 0;
    static int[][] effectParams = null;
    private static Image mapView = null;
    private static Graphics altGraphics = null;
    private static int busyCount = 0;
    private static boolean debugMode = true;
    private static boolean musicOn = true;
    private static int sceneState;
    private static int[] defaultLanguage;
    private static short[][][] cellData;
    private static short[][][] baseFrames;
    private static short[][] cachedPixels;
    private static boolean[] alertFlags;
    private static String[] levelFiles;
    private static int[] priceTable;
    private static Sprite fontA;
    private static Sprite fontB;
    private static Sprite fontC;
    private static Sprite currentView;
    private static int[] fontData;
    static int stepCounter;
    private static boolean[] fadeActive;
    private static int[] fadeTimers;
    private static int animTimer;
    private static int activeEffect;
    private static int[] effectQueue;
    public static int difficulty;
    public static int difficulty2;
    private static int bestScore;
    private static int[] freeSlots;
    public static boolean sceneReady;
    public static int currentLevel;
    static int[][] groupStats;
    static int[][] groupCosts;
    private static int[] bonusCounts2;
    private static boolean animating2;

    private static void applyStage(int level, boolean full) {
        // Column 6 of rows 1 to 7 is first restored from baseFrames so values set for an earlier
        // stage do not carry over; the stage cases below then override them.
        setTileValue(5, 1, 6, baseFrames[5][1][6]);
        setTileValue(5, 2, 6, baseFrames[5][2][6]);
        setTileValue(5, 3, 6, baseFrames[5][3][6]);
        setTileValue(5, 4, 6, baseFrames[5][4][6]);
        setTileValue(5, 5, 6, baseFrames[5][5][6]);
        setTileValue(5, 6, 6, baseFrames[5][6][6]);
        setTileValue(5, 7, 6, baseFrames[5][7][6]);
        setTileValue(5, 1, 6, 19);
        setTileValue(5, 1, 8, 19);
        setTileValue(5, 0, 6, difficulty2 + 35);
        decrementCounter();
        // A level outside 0 to 8 keeps the restored values and leaves visibility as it was.
        switch (level) {
            case 0:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, true);
                setTileVisible(5, 3, true);
                setTileVisible(5, 4, true);
                setTileVisible(5, 5, true);
                setTileVisible(5, 6, true);
                setTileVisible(5, 7, false);
                break;
            case 1:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                // Each stage that shows row 7 gives columns 6 and 8 the same value.
                setTileValue(5, 7, 6, 0);
                setTileValue(5, 7, 8, 0);
                break;
            case 2:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, false);
                break;
            case 3:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 17);
                setTileValue(5, 7, 8, 17);
                break;
            case 4:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 25);
                setTileValue(5, 7, 8, 25);
                break;
            case 5:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 24);
                setTileValue(5, 7, 8, 24);
                break;
            case 6:
                setTileVisible(5, 1, true);
                // Stage 6 replaces the 19 written to row 1 above.
                setTileValue(5, 1, 6, 20);
                setTileValue(5, 1, 8, 20);
                setTileVisible(5, 2, true);
                setTileVisible(5, 3, true);
                setTileVisible(5, 4, true);
                setTileVisible(5, 5, true);
                setTileVisible(5, 6, true);
                setTileVisible(5, 7, false);
                break;
            case 7:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 343);
                setTileValue(5, 7, 8, 343);
                break;
            case 8:
                setTileVisible(5, 1, true);
                setTileVisible(5, 2, false);
                setTileVisible(5, 3, false);
                setTileVisible(5, 4, false);
                setTileVisible(5, 5, false);
                setTileVisible(5, 6, false);
                setTileVisible(5, 7, true);
                setTileValue(5, 7, 6, 342);
                setTileValue(5, 7, 8, 342);
                break;
            default:
                break;
        }

        finishStage();
        setScoreLabels(full);
    }

    static final void fillArea(Graphics g, int x, int y, int width, int height) {
        g.fillArea(x, y, width, height);
    }

    // Reads all length-prefixed data blocks once, restoring the previous stream afterwards.
    private static void loadBlocks(String name) {
        // Blocks are read only once; later calls do nothing. The stream in use is saved and put
        // back, so a read already in progress continues afterwards.
        if (dataBlocks == null) {
            InputStream previous = dataStream;
            dataStream = openDataStream(name);
            // Layout: a block count, then for each block its length followed by that many bytes.
            int count = readByte();
            dataBlocks = new byte[count][];

            for (int i = 0; i < count; ++i) {
                int length = readByte();
                dataBlocks[i] = new byte[length];
                readFullyFromResource(dataBlocks[i], 0, length);
            }

            // A failure on close is ignored; the blocks are already in memory.
            try {
                dataStream.close();
            } catch (Exception _ex) {
            }

            dataStream = previous;
        }

    }

    private static void setSoundButtons(boolean down) {
        if (down) {
            setTileValue(2, 4, 10, 0);
            setTileValue(2, 31, 18, 0);
        } else {
            setTileValue(2, 4, 10, 1);
            setTileValue(2, 31, 18, 1);
        }

    }

    // Runs the current loading step and advances to the next one once it has finished.
    private static void runTask() {
        // Any exception from a step is swallowed, and the step is then judged only by whatever
        // dirty holds at that point.
        try {
            switch (activeFrames[cursor]) {
                case 0:
                    releaseBuffers();
                    break;
                case 1:
                    openFile(resourcePath("/1"));
                    break;
                case 3:
                    openFile(levelFiles[dataIndex]);
                    break;
                case 4:
                    openFile(resourcePath("/5"));
                    break;
                case 5:
                    openFile(resourcePath("/4"));
                    break;
                case 7:
                    openFile("/2");
                    break;
                case 20:
                    for (int slot = 0; slot < 44; ++slot) {
                        // 0x44 is bits 2 and 6; only slots with neither bit set get a request.
                        if ((spriteStates[slot] & 0x44) == 0) {
                            requestSprite(slot, 65535, 1, 0);
                        }
                    }

                    int flagged = findFlaggedIndex(0);

                    // Walks the flagged entries in order, each search starting from the previous
                    // hit, until findFlaggedIndex returns -1.
                    while (flagged != -1) {
                        processSpriteRequest(flagged);
                        flagged = findFlaggedIndex(flagged);
                    }
                    break;
                case 21:
                    SoundPlayer.noop(0);
                    SoundPlayer.noop(1);
                    break;
                case 22:
                    Actor.clearAll();
                    break;
                case 23:
                    requestSprite(1, 65535, 1, 0);
                    break;
                case 30: {
                    StringBuffer path = new StringBuffer().append("/");
                    String code;
                    switch (languageIndex) {
                        case 0:
                            code = "EN";
                            break;
                        case 1:
                            code = "DE";
                            break;
                        case 2:
                            code = "FR";
                            break;
                        case 3:
                            code = "IT";
                            break;
                        case 4:
                            code = "ES";
                            break;
                        case 5:
                            code = "BR";
                            break;
                        case 6:
                            code = "PT";
                            break;
                        case 7:
                            code = "JP";
                            break;
                        case 8:
                            code = "CN";
                            break;
                        case 9:
                            code = "KR";
                            break;
                        case 10:
                            code = "RU";
                            break;
                        case 11:
                            code = "TR";
                            break;
                        case 12:
                            code = "PL";
                            break;
                        case 13:
                            code = "CZ";
                            break;
                        case 14:
                            code = "NL";
                            break;
                        case 15:
                            code = "TH";
                            break;
                        case 16:
                            code = "VI";
                            break;
                        case 17:
                            code = "AR";
                            break;
                        default:
                            code = null;
                            break;
                    }

                    // An index outside 0 to 17 leaves code null, and StringBuffer appends it as
                    // the text "null".
                    loadChunk(resourcePath(path.append(code).toString()), 0);
                    break;
                }
                case 31:
                    // Runs once; a non-null currentView skips the font load on later passes.
                    if (currentView == null) {
                        fontA = new Sprite();
                        fontA.load(resourcePath("/FLSC"));
                        fontA.setCapacity(200);
                        if (fontA.palette == null) {
                            fontA.setPalette(fontData);
                        }

                        // All three font fields refer to the one Sprite, so the repeated setColor
                        // and setStyle calls act on the same object.
                        fontC = fontB = fontA;
                        fontA.setColor(0);
                        fontB.setColor(0);
                        fontC.setColor(0);
                        fontA.setStyle(0);
                        fontB.setStyle(0);
                        fontC.setStyle(0);
                        currentView = fontA;
                    }
                    break;
                case 36:
                    if (musicOn) {
                        currentMode = 6;
                    } else {
                        currentMode = 5;
                    }

                    // Without debugMode the mode chosen from musicOn is replaced by 3 and the
                    // alert flags keep their loaded values.
                    if (debugMode) {
                        for (int i = 0; i < 5; ++i) {
                            alertFlags[i] = true;
                        }
                    } else {
                        currentMode = 3;
                    }
                    break;
                case 38:
                    loadSettings();
                    loadGameData();
                    break;
                case 39:
                    loadBlocks("/0");
                    SoundPlayer.allocate(13);
                    SoundPlayer.setVolume(100);

                    for (int sound = 0; sound < 13; ++sound) {
                        new StringBuffer().append("Sound ").append(sound).append(" LOAD request...");
                        if (!SoundPlayer.hasData(sound)) {
                            soundFlags[sound] = 1;
                        }
                    }
                    break;
                case 40:
                    resetSpriteCaches();

                    for (int stage = 0; stage < 19; ++stage) {
                        loadStageFrames(stage);
                    }
                    break;
                case 41:
                    requestSprite(3, 1, 0, 24);
                    requestSprite(23, 1, 0, 24);
                    requestSprite(24, 1, 0, 24);
                    requestSprite(32, 1, 0, 88);
                    requestSprite(5, 1, 0, 0);
                    requestSprite(43, 1, 0, 0);
                    requestSprite(4, 1, 0, 0);
                    break;
                case 42:
                    requestSprite(2, 1, 0, 88);
                    requestSprite(1, 1, 0, 0);
                    break;
                case 46:
                    requestSprite(2, 1, 0, 24);

                    int slot;
                    for (slot = 7; slot <= 13; ++slot) {
                        activeSlots[slot] = true;

                        // Sets bits 0 to 3, so each mask for slots 7 to 13 gains 15 (0xF) on top
                        // of any bits it already had.
                        for (int bit = 0; bit < 4; ++bit) {
                            flagMasks[slot] |= 1 << bit;
                        }
                    }

                    // Every slot from 7 to 13 was just marked active, so this requests all seven.
                    for (slot = 7; slot <= 13; ++slot) {
                        if (activeSlots[slot]) {
                            requestSprite(slot, flagMasks[slot], 0, 24);
                        }
                    }

                    for (slot = 33; slot <= 39; ++slot) {
                        requestSprite(slot, 1, 0, 0);
                    }

                    requestSprite(14, 1, 0, 24);
                    break;
                case 48:
                    requestSprite(4, 1, 0, 24);
                    requestSprite(6, 1, 0, 24);
                    requestSprite(15, 1, 0, 24);
                    requestSprite(5, 1, 0, 24);
                    requestSprite(22, 1, 0, 24);
                    parseRecords(decompressBlock(priceTable[dataIndex]));
                    requestSprite(41, 1, 0, 0);
                    requestSprite(3, 1, 0, 0);
                    requestSprite(42, 1, 0, 0);
                    if (difficulty == 2) {
                        // Outside bonus mode the sprite follows the level group: level 13 gives 13
                        // / 6 + 25 = 27.
                        requestSprite(bonusMode ? 31 : currentLevel / 6 + 24 + 1, 1, 0, 24);
                    }

                    if (bonusMode) {
                        requestSprite(21, 1, 0, 24);
                    } else {
                        // One sprite per group of six levels: levels 0 to 5 use 15, levels 6 to 11
                        // use 16.
                        requestSprite(currentLevel / 6 + 15, 1, 0, 24);
                    }
                    break;
                case 50:
                    dirtyMask = 0;
                    viewWidth = screenWidth;
                    viewHeight = screenHeight;
                    // Seventeen entries, but only 9, 12 and 14 get arrays, and only when Settings
                    // enables them; the rest stay null.
                    effectParams = new int[17][];
                    if (Settings.hasEffect9) {
                        effectParams[9] = new int[3];
                        initPalette(9);
                    }

                    if (Settings.hasEffect12) {
                        effectParams[12] = new int[2];
                        initPalette(12);
                    }

                    if (Settings.hasEffect14) {
                        effectParams[14] = new int[1];
                        initPalette(14);
                    }

                    // The off-screen image and its Graphics exist only when hasMap is set.
                    if (hasMap) {
                        mapView = Image.create(viewWidth, viewHeight);
                        altGraphics = mapView.getGraphics();
                    }

                    busyCount = 0;
                    mapReady = true;
                    Actor.updateAll();
                    break;
                case 140:
                    if (!dirty) {
                        dirty = true;
                        progressDivisor = countFlags();
                        new StringBuffer().append("[0/").append(progressDivisor).append("] - EXECUTE SPRITE REQUESTS");
                    }

                    // The first call sets dirty and records the total used for progress; after
                    // that the step repeats for as long as hasAvailableSlot returns true.
                    dirty = hasAvailableSlot();
                    break;
                case 141:
                    if (!dirty) {
                        dirty = true;
                        progressDivisor = countUnlocked();
                        new StringBuffer().append("[0/").append(progressDivisor).append("] - EXECUTE SOUND REQUESTS");
                    }

                    // Same pattern as the sprite step: the total is taken once, then the step
                    // repeats while scanUnlockedSlots returns true.
                    dirty = scanUnlockedSlots();
                    break;
                default:
                    break;
            }
        } catch (Exception _ex) {
        }

        // A step that leaves dirty true runs again next frame while idleFrames counts the wait;
        // only a finished step moves cursor on, and reaching cursorEnd sets confirmPressed, after
        // which cursor and idleFrames stay where they are.
        if (!confirmPressed) {
            if (dirty) {
                ++idleFrames;
            } else {
                ++cursor;
                idleFrames = 0;
                if (cursor >= cursorEnd) {
                    confirmPressed = true;
                }
            }
        }

    }

    static void queueFreeSlot(int kind) {
        // bestScore ends as the 1-based position of the slot filled, or freeSlots.length when no
        // entry is -1. With {3, -1, -1} the kind goes to index 1 and bestScore is 2.
        bestScore = 0;
        for (int i = 0; i < freeSlots.length; ++i) {
            if (freeSlots[i] == -1) {
                freeSlots[i] = kind;
                ++bestScore;
                break;
            }
            ++bestScore;
        }

    }

    static void showNotice(int side, int value) {
        if (side == 0) {
            // Side 0 uses row 0 and any other value uses row 1; the timer starts at 5000.
            fadeActive[0] = true;
            fadeTimers[0] = 5000;
            setTileValue(2, 0, 3, noticeFrame);
            setTileValue(2, 0, 6, value);
            setTileValue(2, 0, 10, 1);
        } else {
            fadeActive[1] = true;
            fadeTimers[1] = 5000;
            setTileValue(2, 1, 3, noticeFrame);
            setTileValue(2, 1, 6, value);
            setTileValue(2, 1, 10, 1);
        }
    }

    private static void setTileBit(int row, int col, boolean clear) {
        if (clear) {
            // -5 is ~4: clear true clears bit 2, false sets it.
            cachedPixels[row][col] &= -5;
        } else {
            cachedPixels[row][col] = (short) (cachedPixels[row][col] | 4);
        }

    }

    static final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.drawFrame(x, y, width, height);
    }

    private static void loadFontFile(String name) {
        archive = ResourceStore.load(name, true);
    }

    private static void setToggleState(boolean on) {
        cellData[18][0][14] = (short) (on ? 1 : 0);
        setTileFlag(18, 1, on);
    }

    // Converts accumulated points into a level (capped at 9) and the points left over.
    private static int[] splitLevelCounts(int index, boolean rowA) {
        int[] result = new int[]{0, 0};
        int step;
        if (rowA) {
            result[1] = groupStats[index][1];

            // Each threshold that the remaining points cover is subtracted in turn. If thresholds
            // began 100, 200, 300, then 350 points give level 2 with 50 left over.
            for (step = 0; step < UpgradeTable.thresholds.length; ++step) {
                if (result[1] < UpgradeTable.thresholds[step]) {
                    break;
                }

                result[1] -= UpgradeTable.thresholds[step];
                result[0] = step + 1;
            }
        } else {
            result[1] = groupCosts[index][1];

            for (step = 0; step < UpgradeTable.costs.length; ++step) {
                if (result[1] < UpgradeTable.costs[step]) {
                    break;
                }

                result[1] -= UpgradeTable.costs[step];
                result[0] = step + 1;
            }
        }

        // Points past the last table entry leave the level at the table length, so the cap at 9
        // only matters for tables longer than nine.
        if (result[0] > 9) {
            result[0] = 9;
        }

        return result;
    }

    private static int readShort() {
        // Little-endian: Java evaluates the left operand first, so the first byte read is the low
        // byte. Bytes 0x34 then 0x12 give 0x1234.
        return readByte() & 255 | (readByte() & 255) << 8;
    }

    private static void saveSettings() {
        byte[] data = new byte[7];
        // Byte 0 is the marker loadSettings checks; bytes 5 and 6 stay zero but keep the record at
        // the seven bytes loadSettings requires.
        data[0] = 24;
        data[1] = (byte) languageIndex;
        data[2] = (byte) (alertFlags[0] ? 1 : 0);
        data[3] = (byte) (alertFlags[1] ? 1 : 0);
        data[4] = (byte) SoundPlayer.volume;
        writeChunked("GST_SYSTEM", data);
    }

    // Adds an effect to the queue (kept sorted by priority); id 0 resets the effect rows instead.
    static void queueEffect(int id) {
        if (id != 0) {
            int free = -1;
            for (int i = 0; i < effectQueue.length; ++i) {
                if (effectQueue[i] == 0 && free == -1) {
                    free = i;
                }
                // The whole queue is scanned before anything is stored; an id already queued or
                // currently active leaves the queue unchanged.
                if (effectQueue[i] == id || activeEffect == id) {
                    return;
                }
            }
            // When no entry is free the new id is dropped, but the sort below still runs.
            if (free != -1) {
                effectQueue[free] = id;
            }
            // Sorts in place by descending effectPriority; empty entries (0) are ranked by
            // effectPriority(0) like any other.
            for (int i = 0; i < effectQueue.length; ++i) {
                int priority = effectPriority(effectQueue[i]);
                for (int other = i; other < effectQueue.length; ++other) {
                    if (effectPriority(effectQueue[other]) > priority) {
                        int swap = effectQueue[other];
                        effectQueue[other] = effectQueue[i];
                        effectQueue[i] = swap;
                        priority = effectPriority(effectQueue[i]);
                    }
                }
            }
            return;
        }
        animTimer = 0;
        // Resets column 3 of rows 0 to 22 in table 15 to -800.
        for (int i = 0; i < 23; ++i) {
            setTileValue(15, i, 3, -800);
        }
    }

    private void setPlayerY(int row, int y) {
        // sceneState is switched to row only for the onSceneEvent call, then restored.
        int previous = sceneState;
        sceneState = row;
        onSceneEvent(y);
        sceneState = previous;
    }

    private static void setTileFlag(int row, int col, boolean flag) {
        cellData[row][col][18] = (short) (flag ? 1 : 0);
    }

    private static void setPendingFlag(int row, boolean pending) {
        refreshRows(row);
        animating2 = pending;
    }

    static final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.drawBox(x, y, width, height);
    }

    private static void setScoreLabels(boolean show) {
        if (show) {
            setSpriteFlag(5, 9, true);
            setTileFlag(5, 10, true);
            setTileFlag(5, 11, true);
            setTileFlag(5, 12, true);
            setTileFlag(5, 13, true);

            StringBuffer text = new StringBuffer();
            // Appending "" turns each count into its decimal text.
            setStringEntry(5, 10, text.append(bonusCounts2[0]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 11, text.append(bonusCounts2[1]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 12, text.append(bonusCounts2[2]).append("").toString());
            text = new StringBuffer();
            setStringEntry(5, 13, text.append(bonusCounts2[3]).append("").toString());
        } else {
            setSpriteFlag(5, 9, false);
            setTileFlag(5, 10, false);
            setTileFlag(5, 11, false);
            setTileFlag(5, 12, false);
            setTileFlag(5, 13, false);
        }

    }

    public static InputStream openResource(String name) {
        return loadResource("".getClass(), name);
    }

    private static void loadSettings() {
        byte[] data = readBytes("GST_SYSTEM");
        // A missing, short or unmarked record falls back to defaults, which are written back at
        // once.
        if (data != null && data.length >= 7 && data[0] == 24) {
            languageIndex = data[1];
            alertFlags[0] = data[2] == 1;
            alertFlags[1] = data[3] == 1;
            languageIndex = defaultLanguage[0];
            // An exception from setVolume is ignored so the other loaded settings still apply.
            try {
                SoundPlayer.setVolume(data[4]);
            } catch (Exception _ex) {
            }
        } else {
            languageIndex = defaultLanguage[0];
            alertFlags[0] = true;
            alertFlags[1] = true;
            saveSettings();
        }
    }

    // Selects the cache slot for the given key, filling a new slot with it when the key is not cached yet.
    public static void cacheFrame(int index) {
        if (cacheKeys == null) {
            cacheKeys = new int[Settings.cacheSlots];
            bgTileSets = new int[Settings.cacheSlots][];
        }

        int slot = 0;
        while (true) {
            if (slot >= cacheKeys.length) {
                slot = -1;
                break;
            }
            if (cacheKeys[slot] == index) {
                break;
            }
            ++slot;
        }

        // On a miss the slot after bgIndex is reused in rotation, replacing whatever key it held:
        // with 4 slots and bgIndex 3 the new slot is 0.
        if (slot == -1 || bgTileSets == null) {
            slot = ++bgIndex % Settings.cacheSlots;
            cacheKeys[slot] = index;
            if (bgTileSets[slot] == null) {
                bgTileSets[slot] = new int[Settings.gridSize * Settings.gridSize];
            }

            int remaining = Settings.gridSize * Settings.gridSize;
            // Fills every entry of the grid with the key itself.
            while (remaining > 0) {
                int[] tiles = bgTileSets[slot];
                --remaining;
                tiles[remaining] = index;
            }
        }

        // bgIndex ends on the chosen slot, so the next miss takes the slot after it.
        bgIndex = slot;
    }

    private static void playSoundChannel(int channel, int soundId, boolean loop) {
        // Channel 0 plays only when alertFlags[0] is set and channel 1 only when alertFlags[1] is;
        // other channel values are not gated.
        if ((channel != 0 || alertFlags[0]) && (channel != 1 || alertFlags[1])) {
            try {
                // A looping sound passes 0 as the loop count, a one-shot passes 1.
                int loops = !loop ? 1 : 0;
                if (channel == 0) {
                    checkPendingAlert(0);
                    SoundPlayer.startSound(0, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(1)) {
                    SoundPlayer.startSound(1, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(2)) {
                    SoundPlayer.startSound(2, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(3)) {
                    SoundPlayer.startSound(3, soundId, loops, 100, 0);
                } else if (!SoundPlayer.isPlaying(4)) {
                    SoundPlayer.startSound(4, soundId, loops, 100, 0);
                }
            } catch (Exception _ex) {
            }
        }
    }

    static final void markDirty(int slot, boolean active) {
        dirtyMask |= 1 << slot;
        // 2559 is 0x9FF, bits 0 to 8 and 11, and -2560 is its complement; without a map those bits
        // are cleared again, so marking them leaves no trace.
        if (!hasMap && (1 << slot & 2559) != 0) {
            dirtyMask &= -2560;
        }

        // Only slots 0 to 4 (mask 31) are also recorded in busyCount.
        if ((1 << slot & 31) != 0) {
            busyCount |= 1 << slot;
        }

    }

    static final void drawBorder(Graphics g, int x, int y, int width, int height) {
        g.drawBorder(x, y, width, height);
    }

    // Replaces each ^NN marker in the status text with padding and records marker id, line and x offset.
    private static int[] buildTextLayout(int layoutWidth, int lineOffset) {
        // Room for five markers, three entries each: marker id, line count from wrapText, and x
        // offset.
        int[] layout = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int position = 0;

        for (int i = 0; i < statusText.length(); ++i) {
            if (statusText.charAt(i) == '^') {
                int markerId = -1;
                try {
                    // A marker is ^ followed by two digits; digits that do not parse leave the id
                    // at -1.
                    markerId = Integer.parseInt(statusText.substring(i + 1, i + 3));
                } catch (NumberFormatException _ex) {
                }

                int textWidth = Callback.textWidth;
                int fullChars = textWidth / currentView.getCharWidth();
                // Padding covers the text width plus two characters, three when it does not divide
                // evenly: text width 20 and char width 6 give 3 + 3 = 6 pads, 36 pixels.
                int padCount = (textWidth % currentView.getCharWidth() != 0 ? 3 : 2) + fullChars;
                int padWidth = currentView.getCharWidth() * padCount;
                String prefix = statusText.substring(0, i);

                for (int n = 0; n < padCount; ++n) {
                    prefix = new StringBuffer().append(prefix).append('\u00a0').toString();
                }

                short[] lines = currentView.wrapText(prefix, layoutWidth, false);
                layout[position] = markerId;
                layout[position + 1] = lines[0];
                // The offset is wrapText's entry at twice the line count, moved back by half the
                // pad width.
                layout[position + 2] = lines[lines[0] << 1] - (padWidth >> 1);
                // The three marker characters are dropped and the padding takes their place; the
                // scan continues over the rewritten text.
                statusText = new StringBuffer().append(prefix).append(statusText.substring(i + 3)).toString();
                position += 3;
            }
        }

        return layout;
    }

    public static int getCached(int index) {
        return resolveCached(index);
    }

    private static InputStream openDataStream(String name) {
        InputStream stream = null;
        // Source 3 reads configBytes from dataOffset to the end and ignores name; source 1 opens
        // the named resource; any other source gives null.
        if (dataSource == 3) {
            stream = new ByteArrayInputStream(configBytes, dataOffset, configBytes.length - dataOffset);
        } else if (dataSource == 1) {
            stream = openResource(name);
        }

        return stream;
    }
}
