package com.bribetec.android.CrazyHippoPro.game;

public final class cGame extends BaseCanvas implements GameConstants, Runnable {

    ////////////////////////////////
    // Game data
    public static int[][] stageTable;
    private static byte[] saveBuffer;
    private static byte[] resourceBuffer;
    private static byte[] imageBuffer;
    private static byte[] fontBuffer;
    static int loadStep;
    private static byte[] mapBuffer;
    static int stateCounter;
    private static byte[] soundBuffer;
    private static byte[] textBuffer;
    public static int[] playerValues;
    public static boolean paused;
    public static boolean gameStopped;
    public static int[] targetValues;
    public static int viewIndex;
    public static boolean tutorialMode;
    public static int bonusScore;
    public static int currentLevel;
    private static String statusText;
    public static int menuIndex;
    public static int[] levelScores;
    private static cGame instance2;
    private static int returnScreen;
    private static int dialogTextY;
    private static int dialogTextFrame;
    private static int barEmptyY;
    private static int barStartY;
    private static int barEndY;
    private static int barFullY;
    public static int dialogLine;
    public static int dialogId;
    private static int mapPage;
    private static int mapSubPage;
    public static int exitMode;
    public static int pendingAction;
    private static int popupOffsetX;
    private static int popupOffsetY;
    static int touchedKey;
    static int frameDelta;                       // time of the last frame
    private static int[] tempValues;
    static cGame game;
    public static int touchX;
    public static int touchY;
    public static int[][] enemyTable;
    private static int[][][] waveData;
    public static int[][] pathTable;
    public static int[][] towerTable;
    public static int waveIndex;
    public static int[][] levelTable;
    static int FRAME_WIDTH = Settings.screenWidth;
    static int FRAME_HEIGHT = Settings.screenHeight;
    public static Actor[] players = null;
    private static boolean[] itemOwned;
    private static boolean[] tipShown;
    private static short[][][] tileProps;        // current values [screen][tile][property]
    private static short[][][] tileDefaults;     // layout values [screen][tile][property]
    private static boolean[] musicLoaded;
    static int bonusCount;
    private static boolean[] screenActive;
    private static int[] screenPhase;
    private static int[][] screenOffset;
    static int frameTick;
    static int timeLeft;                         // countdown in ms
    private static boolean tutorialStarted;
    private static int tutorialStep;
    private static int fadeState;
    private static int splashTimer;
    private static int splashMode;
    private static boolean confirmPending;
    private static int confirmIcon;
    private static int confirmText;
    private static int confirmAction;
    private static int confirmLayout;
    private static int[] cost;
    private static int costType;
    private static boolean hasNextRound;
    /**
     * Counted down by frameDelta; each round starts at 3000.
     */
    private static int roundTimer;
    private static int roundPhase;
    /**
     * Entries 0 to 2 are paid into resources 1 to 3 once no rounds are left.
     */
    private static int[] rewards;
    private static int shakeTimer;
    private static int roundBonus;
    private static int[][] mapPages;
    private static int selectedSlot;
    private static int[] slotItems;
    private static int upgradeRow;
    private static int upgradeColumn;
    private static int buildingIndex;
    private static int tipIndex;
    private static int selectedHero;
    private static int selectedSkill;
    private static int dialogCloseMode;
    private static int dialogMode;
    private static int tutorialValue;
    public static boolean[] optionFlags;
    public static int gameMode;
    public static int difficulty;
    private static int roundsLeft;
    private static int[] equipped;
    public static int progress;                  // percent
    public static boolean progressFull;
    public static boolean clockStopped;
    public static int stageIndex;
    public static int waveNumber;
    public static int[] dialogSide;              // per side: 0 shown, 1 sliding in, 2 hidden, 3 sliding out
    /**
     * Per hero h the skills are h, 2h + 6, 2h + 7 and h + 18.
     */
    public static boolean[] skillUnlocked;
    private static boolean[] skillAvailable;
    public static boolean[] heroUnlocked;
    private static int playTime;
    private static int totalPlayTime;
    static int[][] upgrades;
    static int[][] buildings;
    private static int[] resources;
    private static boolean musicOff;
    public static boolean soundOff;
    private static boolean vibrationOff;
    private static int tutorialId;
    private static int messageSlot;
    private static String[] slotMessages;
    private static boolean backLocked;
    private static boolean dialogActive;
    private static int shopPage;
    private static boolean inputLocked;

    ////////////////////////////////////////////////////////////
    // Handles the enter, tick, input, show and leave events of each screen
    private static void dispatch(int state, int command, int arg) {
        // The state number also names the tile set passed to setTileValue and setStringEntry.
        // showScreen, screenActive and screenPhase take a separate screen number: state 10 edits
        // tile set 10 but drives screenPhase[6]. Commands are 0 enter, 1 tick, 2 (state 13 only),
        // 4 input with the button id in arg, 6 show and 7 leave. Any other state or command is
        // ignored.
        switch (state) {
            case 2:
                switch (command) {
                    case 0:
                        setMenuState(8, (byte) 0);
                        initScreen(8);
                        showScreen(7, true, true);
                        break;
                    case 1:
                        // Key 19 opens the pause screen only while neither screen 2 nor screen 5
                        // is up and play is running, so a second press cannot stack it.
                        if (getLastKey() == 19 && !screenActive[2] && !screenActive[5] && !gameStopped && !paused) {
                            showScreen(2, true, true);
                        }
                        updateAnimations(2);
                        if (!gameStopped) {
                            updateGame();
                            updateUnits(0);
                            updateUnits(1);
                            updateTowers(0);
                            updateTowers(1);
                            if (gameMode == 3) {
                                // frameDelta is subtracted without clamping, so timeLeft can drop
                                // below zero. The next tick clamps it to 0, and only the tick
                                // after that sets players[1].stats[10] to 0, so expiry takes
                                // effect two ticks after the time runs out.
                                if (timeLeft < 0) {
                                    timeLeft = 0;
                                } else if (timeLeft == 0) {
                                    players[1].stats[10] = 0;
                                } else {
                                    // mm:ss
                                    setStringEntry(2, 31, new StringBuffer()
                                            .append(timeLeft / 60000 >= 10
                                            ? new StringBuffer().append(timeLeft / 60000).append("").toString()
                                            : new StringBuffer().append("0").append(timeLeft / 60000).toString()).append(":")
                                            .append(timeLeft % 60000 / 1000 >= 10
                                            ? new StringBuffer().append(timeLeft % 60000 / 1000).append("").toString()
                                            : new StringBuffer().append("0").append(timeLeft % 60000 / 1000).toString())
                                            .toString());
                                    // The display is written before the decrement, so it shows the
                                    // time at the start of this tick. Example: 125000 ms gives
                                    // 125000 / 60000 = 2 and 125000 % 60000 / 1000 = 5, shown as
                                    // "02:05". Minutes of 10 and more are printed unpadded.
                                    if (!gameStopped && !paused) {
                                        timeLeft -= frameDelta;
                                    }
                                }
                            }
                            // Both counters run only while the game, the clock and pausing all
                            // allow it. They add the same frameDelta, so totalPlayTime grows by
                            // whatever playTime grows by.
                            if (!clockStopped && !paused) {
                                playTime += frameDelta;
                                totalPlayTime += frameDelta;
                            }
                        }
                        // Effects keep updating while gameStopped is set, unlike the units and
                        // towers above.
                        updateEffects(0);
                        updateEffects(1);
                        // The bar has three bands. At or below 0 it sits at barEmptyY, from 1 to
                        // 99 it is interpolated, and at 100 or more it sits at barFullY and
                        // progressFull is set. Nothing here clears progressFull again.
                        if (progress <= 0) {
                            setTileValue(2, 10, 3, barEmptyY);
                            break;
                        }
                        if (progress > 0 && progress < 100) {
                            // Multiplying before dividing leaves the truncation to the final step.
                            // Example: barStartY 400, barEndY 100 and progress 25 give 400 - 300 *
                            // 25 / 100 = 325.
                            setTileValue(2, 10, 3, barStartY - (barStartY - barEndY) * progress / 100);
                            break;
                        }
                        if (progress >= 100) {
                            setTileValue(2, 10, 3, barFullY);
                            progressFull = true;
                        }
                        break;
                    case 4:
                        // Buttons are ignored while the game is stopped or paused, and when screen
                        // 8 is not active.
                        if (!gameStopped && !paused && screenActive[8]) {
                            switch (arg) {
                                case 25:
                                    showScreen(2, true, true);
                                    break;
                                case 26:
                                    mapPage = 0;
                                    mapSubPage = 0;
                                    pendingAction = 4;
                                    break;
                                case 27:
                                    Actor.releaseTarget();
                                    break;
                                case 28:
                                    // Toggling option 0 swaps frames 17 and 18 between properties
                                    // 6 and 8 of tile 28, so the two always show opposite frames.
                                    if (optionFlags[0]) {
                                        optionFlags[0] = false;
                                        setTileValue(2, 28, 6, 18);
                                        setTileValue(2, 28, 8, 17);
                                        break;
                                    }
                                    optionFlags[0] = true;
                                    setTileValue(2, 28, 6, 17);
                                    setTileValue(2, 28, 8, 18);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        setMenuState(8, (byte) 1);
                        // Wave 0 shows frame 7, and wave n shows frame n - 1, so wave 3 shows
                        // frame 2.
                        if (waveNumber == 0) {
                            setTileValue(2, 29, 6, 7);
                        } else {
                            setTileValue(2, 29, 6, waveNumber + 0 - 1);
                        }
                        // A stage value of 0 shows frame 17, and any other value v shows frame v +
                        // 9, so 4 shows frame 13.
                        if (StageData.stages[stageIndex][0] == 0) {
                            setTileValue(2, 30, 6, 17);
                        } else {
                            setTileValue(2, 30, 6, StageData.stages[stageIndex][0] + 10 - 1);
                        }
                        refreshPlayer(0);
                        refreshPlayer(1);
                        refreshHud(0);
                        refreshHud(1);
                        if (gameMode == 1) {
                            setModeButtons(false);
                        } else {
                            setModeButtons(true);
                        }
                        if (gameMode == 3) {
                            setTimerButtons(false);
                        } else {
                            setTimerButtons(true);
                        }
                        // Tile 28 is the button whose input toggles optionFlags[0]. Its flag is
                        // off in mode 4 and on otherwise.
                        if (gameMode == 4) {
                            setTileFlag(2, 28, false);
                            break;
                        }
                        setTileFlag(2, 28, true);
                        break;
                    case 7:
                        setMenuState(8, (byte) 2);
                        showScreen(8, false, false);
                        leaveGame();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (command) {
                    case 0:
                        setMenuState(9, (byte) 0);
                        initScreen(9);
                        loadTutorial();
                        break;
                    case 1:
                        {
                            // Key 19 acts only while screen 3 is not up. It advances, marks the
                            // tutorial started, swaps screen 9 for screen 3 and opens a confirm.
                            if (getLastKey() == 19 && !screenActive[3]) {
                                advance();
                                tutorialStarted = true;
                                showScreen(3, true, true);
                                showScreen(9, false, true);
                                showConfirm(-1, 337, Labels.textIds[11], 11);
                            }
                            if (confirmPending) {
                                touchedKey = -1;
                            }
                            updateAnimations(4);
                            int tutorial = tutorialId;
                            if (tutorialId != -1) {
                                // fadeState 0 fades tile 9 out by 10 alpha per tick, 1 holds, and
                                // 2 (set by inputs 6 and 7) fades it back in. The tutorial moves
                                // to its next frame only at full alpha. From 255 the fade-out
                                // takes 26 ticks: 255 - 25 * 10 = 5, and the next step goes below
                                // 0 and is clamped.
                                if (fadeState == 0) {
                                    int alpha = tileProps[4][9][7] - 10;
                                    if (alpha < 0) {
                                        setTileValue(4, 9, 7, 0);
                                        fadeState = 1;
                                        // tutorialStep -1 marks that the last frame was passed.
                                        // The fade-out that follows clears tutorialId, which ends
                                        // the frame sequence.
                                        if (tutorialStep == -1) {
                                            tutorialId = -1;
                                            tutorialStep = 0;
                                        }
                                        break;
                                    }
                                    setTileValue(4, 9, 7, alpha);
                                    break;
                                }
                                // Any fadeState other than 0 and 1 fades tile 9 in.
                                if (fadeState != 1) {
                                    int alpha = tileProps[4][9][7] + 10;
                                    if (alpha > 255) {
                                        setTileValue(4, 9, 7, 255);
                                        fadeState = 0;
                                        // The frame and text change while tile 9 is fully opaque,
                                        // and fadeState 0 then fades it out again. Once the step
                                        // passes the last frame, the panel switches to its menu
                                        // layout instead.
                                        if (++tutorialStep < Tutorial.frames[tutorial].length) {
                                            setTileValue(4, 5, 7, Tutorial.frames[tutorial][tutorialStep]);
                                            setStringEntry(4, 8, getString(Tutorial.texts[tutorial][tutorialStep]));
                                        } else {
                                            tutorialStep = -1;
                                            setTileFlag(4, 1, true);
                                            setTileFlag(4, 2, true);
                                            setTileFlag(4, 3, true);
                                            resetTutorialPanel();
                                            setTileEnabled(4, 0, true);
                                            setTileFlag(4, 7, false);
                                            setTileFlag(4, 6, false);
                                            setTileEnabled(4, 5, false);
                                            setTileEnabled(4, 4, false);
                                            setStringEntry(4, 8, "");
                                            setTutorialPhase(5);
                                            setTitle(getString(23));
                                            // Tiles 1 to 3 are parked FRAME_HEIGHT + 1000 down, so
                                            // the slide at the end of the tick brings them in from
                                            // there.
                                            setTileValue(4, 1, 3, FRAME_HEIGHT + 1000);
                                            setTileValue(4, 2, 3, FRAME_HEIGHT + 1000);
                                            setTileValue(4, 3, 3, FRAME_HEIGHT + 1000);
                                        }
                                    } else {
                                        setTileValue(4, 9, 7, alpha);
                                    }
                                }
                                break;
                            }
                            // Nothing else in the tick runs until screen 4 reports ready. advance
                            // is called once, when tutorialStarted first becomes true.
                            if (!tutorialStarted) {
                                if (isScreenReady(4)) {
                                    advance();
                                    tutorialStarted = true;
                                }
                                break;
                            }
                            // Tiles 1 to 3 all move to the midpoint between tile 1's position and
                            // tile 1's layout value; tiles 2 and 3 do not use their own values.
                            // The move stops once within 1 of the target and does not snap.
                            // Example: target 200 from 1000 goes 600, 400, 300, 250, 225, 212,
                            // 206, 203, 201, then phase 7 is set.
                            short current = tileProps[4][1][3];
                            short target = tileDefaults[4][1][3];
                            if (current > target + 1) {
                                setTileValue(4, 1, 3, target + current >> 1);
                                setTileValue(4, 2, 3, target + current >> 1);
                                setTileValue(4, 3, 3, current + target >> 1);
                                break;
                            }
                            setTutorialPhase(7);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 1:
                                // In tutorial mode, input 1 resets the game and enters the return
                                // screen instead of starting difficulty 0.
                                if (tutorialMode) {
                                    tutorialId = -1;
                                    tutorialStep = 0;
                                    setMenuState(9, (byte) 2);
                                    showScreen(9, false, false);
                                    resetGame();
                                    enterState(returnScreen, true);
                                    break;
                                }
                                tutorialId = -1;
                                tutorialStep = 0;
                                // Inputs 1 to 3 start the same way and differ only in difficulty
                                // (0, 1 or 2) and in the music played: 6 for the first two, 0 for
                                // the third.
                                difficulty = 0;
                                tutorialValue = randomInt() / 6;
                                showScreen(15, true, true);
                                showScreen(9, false, true);
                                prepareScreen(15);
                                showScreen(3, true, true);
                                playMusic(6, false);
                                break;
                            case 2:
                                tutorialId = -1;
                                tutorialStep = 0;
                                difficulty = 1;
                                tutorialValue = randomInt() / 6;
                                showScreen(15, true, true);
                                showScreen(9, false, true);
                                prepareScreen(15);
                                showScreen(3, true, true);
                                playMusic(6, false);
                                break;
                            case 3:
                                tutorialId = -1;
                                tutorialStep = 0;
                                difficulty = 2;
                                tutorialValue = randomInt() / 6;
                                showScreen(15, true, true);
                                showScreen(9, false, true);
                                prepareScreen(15);
                                showScreen(3, true, true);
                                playMusic(0, false);
                                break;
                            case 6:
                                fadeState = 2;
                                break;
                            case 7:
                                fadeState = 2;
                                // Setting the step to the frame count makes the increment after
                                // the fade-in run past the last frame, which ends the sequence.
                                tutorialStep = Tutorial.frames[tutorialId].length;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        setMenuState(9, (byte) 3);
                        tutorialStarted = false;
                        resetTutorialPanel();
                        // With a tutorial pending, the panel opens on frame 0 with tile 9 opaque
                        // and fadeState 0, so the first tick starts fading it out.
                        if (tutorialId != -1) {
                            setTileFlag(4, 1, false);
                            setTileFlag(4, 2, false);
                            setTileFlag(4, 3, false);
                            setTileEnabled(4, 0, false);
                            setTileFlag(4, 7, true);
                            setTileFlag(4, 6, true);
                            setTileEnabled(4, 5, true);
                            setTileEnabled(4, 4, true);
                            setTileValue(4, 5, 7, Tutorial.frames[tutorialId][0]);
                            setStringEntry(4, 8, getString(Tutorial.texts[tutorialId][0]));
                            fadeState = 0;
                            setTileValue(4, 9, 7, 255);
                        } else {
                            setTutorialPhase(5);
                            setTitle(getString(23));
                            setTileValue(4, 1, 3, FRAME_HEIGHT + 1000);
                            setTileValue(4, 2, 3, FRAME_HEIGHT + 1000);
                            setTileValue(4, 3, 3, FRAME_HEIGHT + 1000);
                        }
                        if (!screenActive[0]) {
                            showScreen(0, true, true);
                        }
                        break;
                    case 7:
                        setMenuState(9, (byte) 4);
                        setScreenVisible(9, false);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (command) {
                    case 0:
                        screenPhase[3] = 0;
                        initScreen(3);
                        break;
                    case 1:
                        if (getLastKey() == 19 && !screenActive[1] && !backLocked) {
                            closeShop();
                        }
                        // confirmPending is read every tick. Every handled page clears it and
                        // confirmAction, so each confirm is applied once; on an unhandled shopPage
                        // it stays set.
                        if (confirmPending) {
                            switch (shopPage) {
                                case 10:
                                    if (confirmAction == 6) {
                                        int[] result = checkPurchase(selectedSlot);
                                        // Result 0 shows the slot's message and remembers the
                                        // slot, 1 changes nothing, and any other value buys. Only
                                        // items whose field 10 is 1 are marked owned; other items
                                        // can be bought again.
                                        if (result[0] == 0) {
                                            int slot = selectedSlot;
                                            instance2.showMessage(false, false, slotMessages[slot]);
                                            messageSlot = slot;
                                        } else if (result[0] != 1) {
                                            if (ItemData.items[slotItems[selectedSlot]][10] == 1) {
                                                itemOwned[selectedSlot] = true;
                                            }
                                            resources[0] -= cost[0];
                                            resources[1] -= cost[1];
                                            resources[2] -= cost[2];
                                            resources[3] -= cost[3];
                                        }
                                    }
                                    // This closes, refreshes and saves even when confirmAction is
                                    // not 6, so any other action just dismisses the dialog.
                                    closeConfirm(true);
                                    refreshItems();
                                    saveData();
                                    confirmPending = false;
                                    confirmAction = -1;
                                    break;
                                case 11:
                                    if (confirmAction == 7) {
                                        skillUnlocked[selectedSkill] = true;
                                        resources[0] -= cost[0];
                                        resources[1] -= cost[1];
                                        resources[2] -= cost[2];
                                        resources[3] -= cost[3];
                                    } else if (confirmAction == 8) {
                                        resources[0] -= cost[0];
                                        resources[1] -= cost[1];
                                        resources[2] -= cost[2];
                                        resources[3] -= cost[3];
                                        // Each nonzero entry of ShopData.tables[24] gets a "-n"
                                        // popup at tile i + 10. The popup takes x from tile set 5
                                        // and y from tile set 7 plus 15.
                                        for (int i = 0; i < ShopData.tables[24].length; i++) {
                                            if (ShopData.tables[24][i] != 0) {
                                                addPopup(tileProps[5][i + 10][2], tileProps[7][i + 10][3] + 15,
                                                        new StringBuffer().append("-").append(ShopData.tables[24][i]).toString(),
                                                        20, 0, 5, 1, -1);
                                            }
                                        }
                                        // a reset gives back the points of the hero's learned skills
                                        if (skillUnlocked[selectedHero + 0]) {
                                            resources[0] += 2;
                                            skillUnlocked[selectedHero + 0] = false;
                                        }
                                        // Hero h owns skills h, 2h + 6, 2h + 7 and h + 18, the
                                        // same layout the skill buttons 35 to 38 use. For hero 2
                                        // these are 2, 10, 11 and 20, and a full reset returns 2 +
                                        // 3 + 3 + 4 = 12 points.
                                        if (skillUnlocked[(selectedHero << 1) + 6]) {
                                            resources[0] += 3;
                                            skillUnlocked[(selectedHero << 1) + 6] = false;
                                        }
                                        if (skillUnlocked[(selectedHero << 1) + 7]) {
                                            resources[0] += 3;
                                            skillUnlocked[(selectedHero << 1) + 7] = false;
                                        }
                                        if (skillUnlocked[selectedHero + 18]) {
                                            resources[0] += 4;
                                            skillUnlocked[selectedHero + 18] = false;
                                        }
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshSkills();
                                    saveData();
                                    break;
                                case 12:
                                    if (confirmAction == 7) {
                                        // Upgrade levels start at column 2 of each row, so column
                                        // c is stored at index c + 2.
                                        upgrades[upgradeRow][upgradeColumn + 2]++;
                                        resources[0] -= cost[0];
                                        resources[1] -= cost[1];
                                        resources[2] -= cost[2];
                                        resources[3] -= cost[3];
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshUpgradeList();
                                    saveData();
                                    break;
                                case 13:
                                    if (confirmAction == 7) {
                                        // cost[0] adds nothing to the building. Each unit of the
                                        // other three costs adds 50 to field 1 and 5 to field 2,
                                        // and field 2 is capped at 120. Example: costs 2, 1, 0 sum
                                        // to 3, adding 150 and 15.
                                        buildings[buildingIndex][1] += (cost[1] + cost[2] + cost[3]) * 50;
                                        buildings[buildingIndex][2] += (cost[1] + cost[2] + cost[3]) * 5;
                                        if (buildings[buildingIndex][2] > 120) {
                                            buildings[buildingIndex][2] = 120;
                                        }
                                        resources[0] -= cost[0];
                                        resources[1] -= cost[1];
                                        resources[2] -= cost[2];
                                        resources[3] -= cost[3];
                                    }
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(true);
                                    refreshBuildings();
                                    saveData();
                                    break;
                                case 15:
                                    // This page does not check confirmAction: any confirm marks
                                    // the tip as shown and saves it.
                                    tipShown[tipIndex] = true;
                                    confirmPending = false;
                                    confirmAction = -1;
                                    closeConfirm(false);
                                    saveData();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 4:
                        handleShopInput(arg);
                        break;
                    case 6:
                        screenPhase[3] = 3;
                        playMusic(0, false);
                        refreshShopTabs();
                        refreshResources();
                        break;
                    case 7:
                        screenPhase[3] = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (command) {
                    case 0:
                        screenPhase[1] = 0;
                        initScreen(1);
                        setScreenVisible(1, true);
                        setTileValue(6, 4, 6, 54);
                        setTileValue(6, 6, 3, dialogTextY);
                        setTileValue(6, 6, 6, dialogTextFrame);
                        break;
                    case 1:
                        {
                            if (dialogMode == 0) {
                                // Mode 0 slides the dialog bars in by halving the gap to their
                                // layout values, stopping once tile 0 is within 1. Any other mode
                                // moves them toward 130 past their layout positions, up for tile 0
                                // and down for tile 1. The screen is hidden once tile 0's y is
                                // -130 or less.
                                if (tileProps[6][0][3] < tileDefaults[6][0][3] - 1) {
                                    setTileValue(6, 0, 3, tileDefaults[6][0][3] + tileProps[6][0][3] >> 1);
                                    setTileValue(6, 1, 3, tileDefaults[6][1][3] + tileProps[6][1][3] >> 1);
                                }
                            } else if (tileProps[6][0][3] > -130) {
                                setTileValue(6, 0, 3, tileProps[6][0][3] + tileDefaults[6][0][3] - 130 >> 1);
                                setTileValue(6, 1, 3, tileProps[6][1][3] + tileDefaults[6][1][3] + 130 >> 1);
                            } else {
                                showScreen(1, false, true);
                            }
                            // With no dialog the bars only close, and dialogMode takes the close
                            // mode on every tick.
                            if (dialogId == -1) {
                                clearPortrait(0);
                                clearPortrait(1);
                                dialogSide[0] = 2;
                                dialogMode = dialogCloseMode;
                                break;
                            }
                            // dialogs[id][0] is the first text id, and each later entry is the
                            // portrait of one line. An array of length n therefore holds n - 1
                            // lines, and line k shows text [0] + k with portrait [k + 1]. Example:
                            // {40, 3, 30} has two lines, texts 40 and 41, and the second is spoken
                            // from the right side.
                            if (dialogLine + 1 >= StageData.dialogs[dialogId].length) {
                                // After the last line the game stays stopped, and pendingAction
                                // picks what follows. A tutorial quit gives 5 with hint 2. When
                                // stage field 17 is not -1, exitMode 2 gives 0, exitMode 0 gives 4
                                // with map page field 17 and sub page field 18, and other exit
                                // modes leave pendingAction as it was. Without field 17 it is 0,
                                // and only that branch keeps the portraits.
                                gameStopped = true;
                                if (tutorialMode && exitMode == 2) {
                                    pendingAction = 5;
                                    showHint(2);
                                    clearPortrait(0);
                                    clearPortrait(1);
                                    dialogSide[0] = 2;
                                    dialogMode = dialogCloseMode;
                                    break;
                                }
                                if (StageData.stages[stageIndex][17] != -1) {
                                    if (exitMode == 2) {
                                        pendingAction = 0;
                                    } else if (exitMode == 0) {
                                        mapPage = StageData.stages[stageIndex][17];
                                        mapSubPage = StageData.stages[stageIndex][18];
                                        pendingAction = 4;
                                    }
                                    clearPortrait(0);
                                    clearPortrait(1);
                                    dialogSide[0] = 2;
                                    dialogMode = dialogCloseMode;
                                    break;
                                }
                                dialogMode = dialogCloseMode;
                                pendingAction = 0;
                                break;
                            }
                            // portraits above 28 speak from the right side
                            int speaker;
                            if (StageData.dialogs[dialogId][dialogLine + 1] > 28) {
                                speaker = 1;
                            } else {
                                speaker = 0;
                            }
                            // A line starts only when its side is hidden. The portrait and text
                            // are placed off screen, at -288 and -231 on the left or 713 and 750
                            // on the right, and slide in from there. A side still up on the other
                            // edge is sent out.
                            if (dialogSide[speaker] == 2) {
                                int textId = StageData.dialogs[dialogId][0] + dialogLine;
                                int portrait = StageData.dialogs[dialogId][dialogLine + 1];
                                if (speaker == 0) {
                                    setTileValue(6, 9, 6, portrait);
                                    setTileValue(6, 4, 2, -288);
                                    setTileValue(6, 6, 2, -231);
                                    setStringEntry(6, 6, getString(textId));
                                    setTileValue(6, 4, 10, 1);
                                    setTileValue(6, 9, 10, 1);
                                    setTileValue(6, 6, 18, 1);
                                } else {
                                    setTileValue(6, 10, 6, portrait);
                                    setTileValue(6, 5, 2, 713);
                                    setTileValue(6, 7, 2, 750);
                                    setStringEntry(6, 7, getString(textId));
                                    setTileValue(6, 5, 10, 1);
                                    setTileValue(6, 10, 10, 1);
                                    setTileValue(6, 7, 18, 1);
                                }
                                dialogSide[speaker] = 1;
                                // Each finished slide-out advances dialogLine, so a side sent out
                                // here also moves the dialog on by one line.
                                if (dialogSide[speaker == 0 ? 1 : 0] != 2) {
                                    dialogSide[speaker == 0 ? 1 : 0] = 3;
                                }
                            }
                            if (dialogSide[0] == 1) {
                                short portraitX = tileProps[6][4][2];
                                short portraitBaseX = tileDefaults[6][4][2];
                                short textX = tileProps[6][6][2];
                                short textBaseX = tileDefaults[6][6][2];
                                // Each tick halves the gap to the layout x. The side counts as
                                // shown once the next midpoint would be within 3 of that x, so it
                                // can rest a few pixels short. Example with base 0: -288, -144,
                                // -72, -36, -18, -9, -5, then shown.
                                if (portraitBaseX + portraitX >> 1 < portraitBaseX - 3) {
                                    setTileValue(6, 4, 2, portraitX + portraitBaseX >> 1);
                                    setTileValue(6, 6, 2, textBaseX + textX >> 1);
                                } else {
                                    dialogSide[0] = 0;
                                }
                            }
                            if (dialogSide[1] == 1) {
                                short portraitX = tileProps[6][5][2];
                                short portraitBaseX = tileDefaults[6][5][2];
                                short textX = tileProps[6][7][2];
                                short textBaseX = tileDefaults[6][7][2];
                                // This mirrors the left side: the right portrait comes in from 713
                                // and counts as shown once the midpoint is within 3 of its layout
                                // x.
                                if (portraitBaseX + portraitX >> 1 > portraitBaseX + 3) {
                                    setTileValue(6, 5, 2, portraitX + portraitBaseX >> 1);
                                    setTileValue(6, 7, 2, textBaseX + textX >> 1);
                                } else {
                                    dialogSide[1] = 0;
                                }
                            }
                            if (dialogSide[0] == 3) {
                                short portraitX = tileProps[6][4][2];
                                short textX = tileProps[6][6][2];
                                // x / 2 - 288 heads toward -576, so a portrait at 0 passes -285
                                // after one step and is hidden on the next tick.
                                if (portraitX < -285) {
                                    dialogSide[0] = 2;
                                    hidePortrait(0);
                                    dialogLine++;
                                } else {
                                    setTileValue(6, 4, 2, (portraitX >> 1) - 288);
                                    setTileValue(6, 6, 2, (textX >> 1) - 231);
                                }
                            }
                            if (dialogSide[1] == 3) {
                                int portraitX = tileProps[6][5][2];
                                int textX = tileProps[6][7][2];
                                // (x + 713) / 2 heads toward 713, and the side is hidden once past
                                // 710. From 500 it takes 606, 659, 686, 699, 706, 709, 711.
                                if (portraitX > 710) {
                                    dialogSide[1] = 2;
                                    hidePortrait(1);
                                    dialogLine++;
                                } else {
                                    portraitX += 713;
                                    setTileValue(6, 5, 2, portraitX >> 1);
                                    textX += 750;
                                    setTileValue(6, 7, 2, textX >> 1);
                                }
                            }
                            // A touch is taken only once the speaking side is fully shown. It
                            // sends that side out, which in turn advances the line.
                            if (dialogSide[speaker] == 0 && isTouched(0)) {
                                dialogSide[speaker] = 3;
                            }
                            break;
                        }
                    case 6:
                        screenPhase[1] = 1;
                        setTileValue(6, 2, 10, 0);
                        setTileValue(6, 4, 10, 0);
                        setTileValue(6, 5, 10, 0);
                        setTileValue(6, 9, 10, 0);
                        setTileValue(6, 10, 10, 0);
                        setTileValue(6, 6, 18, 0);
                        setTileValue(6, 7, 18, 0);
                        dialogMode = 0;
                        // The bars start 130 outside the frame, tile 0 above and tile 1 below, and
                        // mode 0 slides them in.
                        setTileValue(6, 0, 3, -130);
                        setTileValue(6, 1, 3, FRAME_HEIGHT + 130);
                        break;
                    case 7:
                        dialogActive = false;
                        setScreenVisible(1, false);
                        screenPhase[1] = 2;
                        showScreen(1, false, false);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (command) {
                    case 0:
                        setMenuState(11, (byte) 0);
                        initScreen(11);
                        break;
                    case 1:
                        updateAnimations(7);
                        updateScroll();
                        break;
                    case 4:
                        if (!inputLocked) {
                            switch (arg) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    // Inputs 1 to 6 select heroes 0 to 5.
                                    selectedHero = arg - 1;
                                    refreshSkills();
                                    setTab(1, true);
                                    playMusic(3, true);
                                    break;
                                case 35:
                                    // Buttons 35 to 38 pick the hero's skills h, 2h + 6, 2h + 7
                                    // and h + 18, the layout the reset refunds.
                                    selectSkill(selectedSkill = selectedHero);
                                    break;
                                case 36:
                                    selectSkill(selectedSkill = (selectedHero << 1) + 6);
                                    break;
                                case 37:
                                    selectSkill(selectedSkill = (selectedHero << 1) + 7);
                                    break;
                                case 38:
                                    // The fourth skill is selected only when it is available.
                                    // Otherwise, for heroes other than 0, input 3 goes to the shop
                                    // handler and h + 6 to the upgrade handler.
                                    selectedSkill = selectedHero + 18;
                                    if (skillAvailable[selectedSkill]) {
                                        selectSkill(selectedSkill);
                                        break;
                                    }
                                    if (selectedHero != 0) {
                                        handleShopInput(3);
                                        handleUpgradeInput(selectedHero + 6);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        setMenuState(11, (byte) 3);
                        // Each hero tile follows heroUnlocked flags 0 to 2. Tiles 1, 3 and 6 take
                        // one flag each, and tiles 2, 4 and 5 need both flags of a pair.
                        setTileLocked(7, 1, heroUnlocked[0]);
                        setTileLocked(7, 2, heroUnlocked[0] && heroUnlocked[1]);
                        setTileLocked(7, 3, heroUnlocked[1]);
                        setTileLocked(7, 4, heroUnlocked[2] && heroUnlocked[0]);
                        setTileLocked(7, 5, heroUnlocked[2] && heroUnlocked[1]);
                        setTileLocked(7, 6, heroUnlocked[2]);
                        break;
                    case 7:
                        setMenuState(11, (byte) 4);
                        saveData();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                handleMapScreen(command, arg);
                break;
            case 9:
                handleResultScreen(command, arg);
                break;
            case 10:
                switch (command) {
                    case 0:
                        screenPhase[6] = 0;
                        initScreen(6);
                        // With no rounds left the battle screen closes at once. pendingAction 5 is
                        // set only when no further batch follows.
                        if (roundsLeft <= 0) {
                            if (!hasNextRound) {
                                pendingAction = 5;
                            }
                            showScreen(6, false, true);
                        }
                        break;
                    case 1:
                        // The vertical offset halves toward 0 and stops at -2 or above, so -64
                        // goes -32, -16, -8, -4, -2.
                        if (screenOffset[6][1] < -2) {
                            screenOffset[6][1] >>= 1;
                        }
                        updateAnimations(10);
                        updateBattle();
                        // roundPhase 1 has no case here, so the tick leaves it unchanged.
                        switch (roundPhase) {
                            case 0:
                                {
                                    // Phase 0 slides tile 2 in from x 0 by half the remaining gap,
                                    // then snaps it to the layout x.
                                    short x = tileProps[10][2][2];
                                    short baseX = tileDefaults[10][2][2];
                                    if (x < baseX - 1) {
                                        setTileValue(10, 2, 2, x + (baseX - x >> 1));
                                        break;
                                    }
                                    setTileValue(10, 2, 2, baseX);
                                    roundPhase = 1;
                                    setTileValue(10, 2, 7, 0);
                                    break;
                                }
                            case 2:
                                // shakeTimer counts ticks, not time. While it runs, tile 2 is
                                // offset from its layout position by randomRange(0, 3) on both
                                // axes.
                                if (shakeTimer > 0) {
                                    shakeTimer--;
                                    setTileValue(10, 2, 2, tileDefaults[10][2][2] + randomRange(0, 3));
                                    setTileValue(10, 2, 3, tileDefaults[10][2][3] + randomRange(0, 3));
                                }
                                setStringEntry(10, 17, new StringBuffer().append("").append(roundsLeft).toString());
                                // roundTimer is in the units of frameDelta, and the round is
                                // resolved on the first tick it is 0 or less.
                                if (roundTimer > 0) {
                                    roundTimer -= frameDelta;
                                    break;
                                }
                                resolveRound();
                                roundPhase = 3;
                                setTileValue(10, 2, 7, 1);
                                break;
                            case 3:
                                {
                                    short x = tileProps[10][2][2];
                                    short baseX = tileDefaults[10][2][2];
                                    if (x < FRAME_WIDTH) {
                                        // Phase 3 throws tile 2 out to the right in growing steps.
                                        // A gap d from the layout x becomes 3d + 2, so starting at
                                        // the layout x the gap goes 2, 8, 26, 80. The + 1 keeps it
                                        // moving when it starts exactly at the layout x.
                                        setTileValue(10, 2, 2, x + (x - baseX + 1 << 1));
                                        break;
                                    }
                                    roundPhase = 4;
                                    break;
                                }
                            case 4:
                                // Rewards 0 to 2 go to resources 1 to 3 and are saved before the
                                // screen closes. Screen 10 is shown again when a further batch
                                // follows.
                                if (roundsLeft <= 0) {
                                    resources[1] += rewards[0];
                                    resources[2] += rewards[1];
                                    resources[3] += rewards[2];
                                    saveData();
                                    showScreen(6, false, true);
                                    if (hasNextRound) {
                                        showScreen(10, true, true);
                                        break;
                                    }
                                    pendingAction = 5;
                                    break;
                                }
                                // A new round waits 3000. Its bonus is field 6 of the effect of
                                // the item in equipped[0], taken only when that effect's field 4
                                // is not -1. Tile 2 restarts from x 0 so phase 0 can slide it in.
                                roundTimer = 3000;
                                roundBonus = 0;
                                if (equipped[0] != -1) {
                                    int effect = ItemData.items[equipped[0]][11];
                                    if (ItemData.effects[effect][4] != -1) {
                                        roundBonus = ItemData.effects[effect][6];
                                    }
                                }
                                roundPhase = 0;
                                setTileValue(10, 2, 2, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        handleBattleInput(arg);
                        break;
                    case 6:
                        screenPhase[6] = 3;
                        startRounds();
                        break;
                    case 7:
                        screenPhase[6] = 2;
                        showScreen(6, false, false);
                        setScreenVisible(6, false);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (command) {
                    case 0:
                        setMenuState(10, (byte) 0);
                        initScreen(10);
                        break;
                    case 1:
                        updateScroll();
                        break;
                    case 4:
                        handleUpgradeInput(arg);
                        break;
                    case 6:
                        setMenuState(10, (byte) 3);
                        refreshUpgrades();
                        break;
                    case 7:
                        setMenuState(10, (byte) 4);
                        saveData();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (command) {
                    case 0:
                        screenPhase[4] = 0;
                        initScreen(4);
                        break;
                    case 1:
                        updateAnimations(12);
                        break;
                    case 6:
                        screenPhase[4] = 3;
                        // confirmLayout -1 keeps the tile's layout. Layout 5 also shifts the icon
                        // by popupOffsetX and popupOffsetY from its layout position.
                        if (confirmLayout != -1) {
                            setTileValue(12, 2, 5, confirmLayout);
                            if (confirmLayout == 5) {
                                setTileValue(12, 2, 3, tileDefaults[12][2][3] + popupOffsetY);
                                setTileValue(12, 2, 2, tileDefaults[12][2][2] + popupOffsetX);
                            }
                        }
                        if (confirmIcon == -1) {
                            setTileEnabled(12, 2, false);
                        } else {
                            setTileValue(12, 2, 6, confirmIcon);
                        }
                        if (confirmText == -1) {
                            setStringEntry(12, 3, "");
                        } else {
                            setStringEntry(12, 3, getString(confirmText));
                        }
                        if (confirmAction == -1) {
                            setStringEntry(12, 4, "");
                        } else {
                            setStringEntry(12, 4, getString(Labels.textIds[confirmAction]));
                        }
                        // costType 0 shows cost[1] as a price ending in ".00", 2 lists the
                        // resource costs, and 3 hides the cost tile. Any other type leaves the
                        // cost tile as it was.
                        switch (costType) {
                            case 0:
                                setTileEnabled(12, 5, true);
                                setTileValue(12, 5, 6, 57);
                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).append(".00").toString());
                                break;
                            case 2:
                                setStringEntry(12, 6, "");
                                setStringEntry(12, 7, "");
                                setStringEntry(12, 8, "");
                                if (cost[0] == 0 && cost[1] == 0 && cost[2] == 0 && cost[3] == 0) {
                                    setTileEnabled(12, 5, false);
                                    break;
                                }
                                setTileEnabled(12, 5, true);
                                // With cost[0] set, entry 6 shows it, and the frame of tile 5
                                // tells which of cost[1] to cost[3] fill entries 7 and 8. Frames
                                // 51, 52 and 53 mean one of them alone; 54 means 1 and 2, 55 means
                                // 1 and 3, and 56 means 2 and 3.
                                if (cost[0] != 0) {
                                    setStringEntry(12, 6, new StringBuffer().append("").append(cost[0]).toString());
                                    if (cost[1] != 0) {
                                        if (cost[2] != 0) {
                                            if (cost[3] == 0) {
                                                setTileValue(12, 5, 6, 54);
                                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                                setStringEntry(12, 8, new StringBuffer().append("").append(cost[2]).toString());
                                            }
                                            break;
                                        }
                                        if (cost[3] != 0) {
                                            setTileValue(12, 5, 6, 55);
                                            setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                            setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                            break;
                                        }
                                        setTileValue(12, 5, 6, 51);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[1]).toString());
                                        break;
                                    }
                                    if (cost[2] != 0) {
                                        if (cost[3] != 0) {
                                            setTileValue(12, 5, 6, 56);
                                            setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                            setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                            break;
                                        }
                                        setTileValue(12, 5, 6, 52);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                        break;
                                    }
                                    if (cost[3] != 0) {
                                        setTileValue(12, 5, 6, 53);
                                        setStringEntry(12, 7, new StringBuffer().append("").append(cost[3]).toString());
                                    }
                                    break;
                                }
                                // With cost[0] at 0, cost[1] to cost[3] fill entries 6 to 8 under
                                // frame 47, including any that are 0.
                                setStringEntry(12, 6, new StringBuffer().append("").append(cost[1]).toString());
                                setStringEntry(12, 7, new StringBuffer().append("").append(cost[2]).toString());
                                setStringEntry(12, 8, new StringBuffer().append("").append(cost[3]).toString());
                                setTileValue(12, 5, 6, 47);
                                break;
                            case 3:
                                setTileEnabled(12, 5, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        screenPhase[4] = 4;
                        setScreenVisible(4, false);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (command) {
                    case 0:
                        screenPhase[2] = 0;
                        initScreen(2);
                        setScreenVisible(2, true);
                        break;
                    case 1:
                        if (getLastKey() == 19) {
                            paused = false;
                            showScreen(2, false, true);
                        }
                        break;
                    case 2:
                        if (screenActive[2]) {
                            updateOptions();
                        }
                        break;
                    case 4:
                        if (screenActive[2]) {
                            switch (arg) {
                                case 1:
                                    showScreen(2, false, true);
                                    paused = false;
                                    break;
                                case 2:
                                case 7:
                                    // Quitting a tutorial ends it and saves it before exitMode 2
                                    // and pendingAction 1 are set.
                                    if (tutorialMode) {
                                        endTutorial();
                                        tutorialMode = false;
                                        saveData();
                                    }
                                    showScreen(2, false, true);
                                    exitMode = 2;
                                    pendingAction = 1;
                                    break;
                                case 3:
                                    screenPhase[2] = 2;
                                    showScreen(2, false, false);
                                    resetGame();
                                    enterState(returnScreen, true);
                                    break;
                                case 4:
                                    musicOff = !musicOff;
                                    setCheckbox(13, 4, !musicOff);
                                    // The flag always flips, but music is paused or resumed only
                                    // once channel 0 has been loaded.
                                    if (musicOff) {
                                        if (musicLoaded[0]) {
                                            Sound.pause(0);
                                        }
                                        break;
                                    }
                                    if (musicLoaded[0]) {
                                        Sound.resume(0);
                                    }
                                    break;
                                case 5:
                                    soundOff = !soundOff;
                                    setCheckbox(13, 5, !soundOff);
                                    break;
                                case 6:
                                    vibrationOff = !vibrationOff;
                                    setCheckbox(13, 6, !vibrationOff);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                        screenPhase[2] = 3;
                        // The pause panel starts one frame width to the left of its place.
                        screenOffset[2][0] = -FRAME_WIDTH;
                        // paused is set on show, and this screen clears it only on key 19 and
                        // input 1.
                        paused = true;
                        setCheckbox(13, 4, !musicOff);
                        setCheckbox(13, 5, !soundOff);
                        setCheckbox(13, 6, !vibrationOff);
                        // Tutorial mode swaps buttons 2 and 3 for button 7.
                        if (tutorialMode) {
                            setTileFlag(13, 2, false);
                            setTileFlag(13, 3, false);
                            setTileFlag(13, 7, true);
                            break;
                        }
                        setTileFlag(13, 2, true);
                        setTileFlag(13, 3, true);
                        setTileFlag(13, 7, false);
                        break;
                    case 7:
                        screenPhase[2] = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                handleStageInfoScreen(command, arg);
                break;
            case 15:
                switch (command) {
                    case 0:
                        setMenuState(7, (byte) 0);
                        initScreen(7);
                        showHint(0);
                        break;
                    case 1:
                        updateTutorialScreen();
                        break;
                    case 4:
                        switch (arg) {
                            case 21:
                                // In tutorial mode, input 21 finishes the tutorial instead of
                                // setting pendingAction 1, and input 22 does nothing.
                                if (tutorialMode) {
                                    finishTutorial();
                                    break;
                                }
                                pendingAction = 1;
                                break;
                            case 22:
                                if (!tutorialMode) {
                                    setMenuState(7, (byte) 2);
                                    showScreen(7, false, false);
                                    resetGame();
                                    enterState(returnScreen, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        setMenuState(7, (byte) 1);
                        break;
                    case 7:
                        setMenuState(7, (byte) 2);
                        showScreen(7, false, false);
                        setScreenVisible(7, false);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (command) {
                    case 0:
                        screenPhase[5] = 0;
                        initScreen(5);
                        setScreenVisible(5, true);
                        // Opening the map stops the game, and leaving it only sets pendingAction
                        // 0.
                        gameStopped = true;
                        break;
                    case 1:
                        if (getLastKey() == 19) {
                            showScreen(5, false, true);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Inputs 3 to 9 choose pages 0 to 6 at their first sub page.
                                // Inputs 12 and 13 step the sub page and wrap at both ends.
                                mapPage = arg - 3;
                                mapSubPage = 0;
                                refreshMap();
                                break;
                            case 12:
                                if (++mapSubPage >= mapPages[mapPage].length) {
                                    mapSubPage = 0;
                                }
                                refreshMap();
                                break;
                            case 13:
                                if (--mapSubPage < 0) {
                                    mapSubPage = mapPages[mapPage].length - 1;
                                }
                                refreshMap();
                                break;
                            case 14:
                                showScreen(5, false, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        screenPhase[5] = 3;
                        refreshMap();
                        break;
                    case 7:
                        screenPhase[5] = 4;
                        setScreenVisible(5, false);
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                handleAboutScreen(command, arg);
                break;
            case 18:
                switch (command) {
                    case 0:
                        screenPhase[0] = 0;
                        initScreen(0);
                        advance();
                        break;
                    case 1:
                        switch (splashMode) {
                            case 0:
                                // 10000 keeps the splash until it is left
                                if (splashTimer > 0 && splashTimer != 10000) {
                                    splashTimer -= frameDelta;
                                }
                                break;
                            case 1:
                                // In mode 1 the timer is not counted down, so the splash advances
                                // only if splashTimer is already 0 or less.
                                if (isLoaded()) {
                                    setTileBlink(18, 1, true);
                                    break;
                                }
                                setTileBlink(18, 1, false);
                                break;
                            default:
                                break;
                        }
                        if (splashTimer <= 0) {
                            advance();
                        }
                        break;
                    case 6:
                        screenPhase[0] = 3;
                        break;
                    case 7:
                        screenPhase[0] = 4;
                        setScreenVisible(0, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}
