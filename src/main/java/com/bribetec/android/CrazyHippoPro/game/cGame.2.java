package com.bribetec.android.CrazyHippoPro.game;
import java.lang.reflect.Array;

public final class cGame extends BaseCanvas implements Callback, Runnable {

    public static int[][] frameTable;
    private static byte[] clearFlag;
    public static int sharedCount;
    public static int sharedIndex;
    private static byte[] soundFlags;
    private static byte[] byteCache;
    private static byte[] byteData;
    static int loopCounter;
    static int tickCount;
    private static byte[] byteBuffer;
    public static boolean paused;
    public static boolean inBattle;
    public static boolean bonusMode;
    private static String textBuffer;
    public static int activeIndex;
    private static short[] shortTable;
    public static int selectedItem;
    public static int[] flagMasks;
    public static int menuOffset;
    public static int[] frameOffsets;
    private static int[] activeFrames;
    private static int languageIndex;
    public static Sprite[] sprites;
    public static boolean[] activeSlots;
    private static int phaseIndex;
    private static boolean debugDraw;
    public static int[] bonusPoints;
    public static int[] bonusCounts;
    public static int currentValue;
    private static int levelTimer;
    private static int currentMode;
    private static int cursor;
    private static int cursorEnd;
    private static boolean buttonDown;
    private static boolean confirmPressed;
    private static boolean hasSubProgress;
    private static int subStepIndex;
    private static int subStepCount;
    private static int bannerX;
    private static int bannerY2;
    private static int bannerSpeed;
    private static int[][] effectStates;
    public static int attackPower;
    public static int defensePower;
    public static int targetBonus;
    public static int unitCount;
    public static int maxUnits;
    public static int cooldown;
    public static int stageId;
    private static int heroLevel;
    public static int eventIndex;
    public static int bossStage;
    public static int phase;
    private static int hoverSlot;
    public static int nextState;
    public static int[][] unitTable;
    public static int frameCounter2;
    private static int[][] actorStates;
    static int frameDelta;
    private static int[] intScratch;
    static cGame instance2;
    public static int pageIndex;
    private static int[][][] cellGrid;
    public static int[][] specialStates;
    public static int[][] valueGrid;
    public static int[][] dataGrid;
    public static Painter graphics = null;
    static int screenWidth = Settings.displayWidth;
    static int screenHeight = Settings.displayHeight;
    private static int sleepYieldHint = -1;
    private static String charset = "UTF-8";
    private static boolean firstRun = true;
    public static Actor[] effectActors = null;
    public static Actor[] players = null;
    private static int sceneState;
    private static int[] menuScript;
    private static int[] mainMenuScript;
    private static boolean[] clearedFlags;
    private static short[][][] cellData;
    private static short[][][] baseFrames;
    private static String[][] cachedLabels;
    private static boolean[] alertFlags;
    private static int[] levelOf;
    private static int flagCount;
    private static boolean[] flagStates;
    private static int[] screenMode;
    private static int[][] objectPositions;
    private static int idleTimer;
    static int[] levelCosts;
    static int[] extraCounts;
    static int frameCount;
    static int timerLimit;
    static int timerElapsed;
    private static boolean scoreDirty;
    public static boolean[] laneLocked;
    public static int difficulty;
    public static int difficulty2;
    public static boolean resumeFlag;
    public static int currentLevel;
    public static int focusIndex;
    public static int[] pendingEvents;
    public static boolean[] achievements;
    public static boolean[] unlockedTech;
    public static boolean[] flagsA;
    static int[][] costLevels;
    public static boolean toggleFlag;
    private static int lastEnemyIndex;
    public static boolean gameOver;
    private static boolean hasTimers;
    private static boolean effectsEnabled;
    private static int actorCount;
    private static int cellsPerRow;

    private static void updateTriggers() {
        // hasTimers is rebuilt on every call. It is cleared here and set again only if some slot
        // is still sliding in mode 3 or 4 below.
        if (hasTimers) {
            hasTimers = false;
        }

        for (int n = 0; n < flagCount; n++) {
            // Mode 2 is checked before mode 4 in the same pass, so a slot that finishes sliding
            // out on this call has its sprite flags updated on the next call. Nothing here moves a
            // slot out of mode 2, so the update repeats every call.
            if (screenMode[n] == 2) {
                updateSpriteFlags(n, false, false);
            }

            if (screenMode[n] == 4) {
                hasTimers = true;
                // Slides out by 100 per call. Starting from 0 on a 480-wide screen, it reaches
                // mode 2 after five calls, since 500 > 479.
                objectPositions[n][0] += 100;
                if (objectPositions[n][0] > screenWidth - 1) {
                    screenMode[n] = 2;
                }
            }
            if (screenMode[n] == 3) {
                hasTimers = true;
                // Slides in by 100 per call from a negative offset and snaps to exactly 0 once
                // past 1. From -250 the values are -150, -50, then 50, which becomes 0, so the
                // last step never overshoots.
                objectPositions[n][0] += 100;
                if (objectPositions[n][0] > 1) {
                    objectPositions[n][0] = 0;
                    screenMode[n] = 1;
                }
            }

        }

        for (int n = 0; n < flagCount; n++) {
            if (flagStates[n]) {
                // Fires on every call while the flag is set and the slot is not enabled. Nothing
                // in this method clears flagStates, so it repeats until one of the two changes.
                if (!isEnabled(n)) {
                    fireTrigger(levelOf[n], 1, 0);
                }
            }
        }

        if (effectsEnabled) {

            // emitters drift randomly and stay on screen
            for (int n = 0; n < actorCount; n++) {
                // The random walk is clamped to 0 through screenWidth and 0 through screenHeight,
                // inclusive of the upper bounds.
                actorStates[n][0] += randomInRange(-2, 3);
                if (actorStates[n][0] < 0) {
                    actorStates[n][0] = 0;
                } else if (actorStates[n][0] > screenWidth) {
                    actorStates[n][0] = screenWidth;
                }
                actorStates[n][1] += randomInRange(-2, 3);
                if (actorStates[n][1] < 0) {
                    actorStates[n][1] = 0;
                } else if (actorStates[n][1] > screenHeight) {
                    actorStates[n][1] = screenHeight;
                }
            }

            // particle movement and starting, based on emitter position
            boolean foundFree;
            // Per emitter, columns 3 and 4 are the x and y random spread, and 5 is the percent of
            // the gap to the emitter closed each frame. With emitter x 100, particle x 140 and
            // percent 25, the particle moves to 130, and integer division truncates toward zero.
            // Columns 6 and 7 are the x and y slopes, and 8 and 9 are the jitter and gain of the
            // particle's third field. That field is kept in 0 to 255, and 0 marks an idle
            // particle.
            for (int n = 0; n < actorCount; n++) {
                foundFree = false;
                for (int cell = 0; cell < cellsPerRow; cell++) {
                    if (cellGrid[n][cell][2] == 0) {

                        // only one idle particle is restarted per emitter and frame
                        if (foundFree == false) {
                            cellGrid[n][cell][0] = actorStates[n][0] + randomInRange(-actorStates[n][3], actorStates[n][3] + 1);
                            cellGrid[n][cell][1] = actorStates[n][1] + randomInRange(-actorStates[n][4], actorStates[n][4] + 1);
                            // This adds to a zero field, so it sets the starting value. A start of
                            // zero, below zero or above 255 ends as 0 below, and the particle
                            // stays idle.
                            cellGrid[n][cell][2] += actorStates[n][9] + randomInRange(-actorStates[n][8], actorStates[n][8] + 1);
                            foundFree = true;
                        }

                    } else {

                        // drift
                        cellGrid[n][cell][0] += (randomInRange(-actorStates[n][3], actorStates[n][3] + 1) + (actorStates[n][6] * cell) / (cellsPerRow - 1));
                        // particle convergence
                        cellGrid[n][cell][0] += ((actorStates[n][0] - cellGrid[n][cell][0]) * actorStates[n][5] / 100);
                        // As with x above, the slope term grows linearly with the cell index. With
                        // a slope of 30 and 4 cells the offsets are 0, 10, 20 and 30. cellsPerRow
                        // must be at least 2, or the division throws.
                        cellGrid[n][cell][1] += (randomInRange(-actorStates[n][4], actorStates[n][4] + 1) + (actorStates[n][7] * cell) / (cellsPerRow - 1));
                        // particle convergence
                        cellGrid[n][cell][1] += ((actorStates[n][1] - cellGrid[n][cell][1]) * actorStates[n][5] / 100);
                        cellGrid[n][cell][2] += (actorStates[n][9] + randomInRange(-actorStates[n][8], actorStates[n][8] + 1));

                    }

                    // Leaving 0 to 255 in either direction ends the particle by marking it idle.
                    // It can only be restarted on a later frame.
                    if (cellGrid[n][cell][2] < 0 || cellGrid[n][cell][2] > 255) {
                        cellGrid[n][cell][2] = 0;
                    }

                    // The lifetime in column 2 is decremented inside the per-particle loop, so an
                    // emitter loses cellsPerRow units per frame, not one. When it drops below zero
                    // the emitter jumps to a random screen point, and particles handled later in
                    // the same frame already converge on the new position.
                    actorStates[n][2]--;
                    if (actorStates[n][2] < 0) {
                        actorStates[n][0] = randomInRange(0, screenWidth);
                        actorStates[n][1] = randomInRange(0, screenHeight);
                        actorStates[n][2] = randomInRange(1000, 1255);
                    }

                }
            }
        }

    }

    /**
     * Runs one step of the current scene. In the bodies, step 0 sets a scene up, 1 updates it, 2
     * draws it and 3 releases what it holds, while 4, 5 and 6 are handled only by some scenes. Any
     * Exception thrown inside a step is swallowed, so the rest of that step is skipped with no
     * report.
     */
    private void onSceneEvent(int step) {
        try {
            switch (sceneState) {
                case 1:
                    if (step == 0) {
                        charset = "UTF-8";
                        sprites = new Sprite[44];
                        activeSlots = new boolean[44];
                        flagMasks = new int[44];
                        frameOffsets = new int[44];
                        clearFlag = new byte[44];
                        shortTable = new short[44];
                        soundFlags = new byte[13];

                        // alertFlags must already hold at least five entries. Otherwise the index
                        // error is swallowed, and paused and languageIndex below stay unchanged.
                        for (int n = 0; n < 5; n++) {
                            alertFlags[n] = false;
                        }

                        paused = false;
                        languageIndex = 0;
                    }

                    if (step == 1) {
                        setStage(2);
                    }

                    if (step == 4) {
                        paused = false;
                    }
                    if (step == 5) {
                        paused = true;
                    }

                    break;
                case 2: {
                    if (step == 0) {
                        openFile(resourcePath("/5"));
                        sprites[0] = buildActor(0, 1, 0, 0, true, true, false);
                        releaseBuffers();
                        debugDraw = true;
                        activeFrames = menuScript;
                        resetQueue();
                    }

                    if (step == 1) {
                        runTask();
                        // The comparison is strict, so a levelTimer of exactly 2000 still keeps
                        // the splash.
                        if (levelTimer > 2000) {
                            consumeStateChange();
                        }
                    }

                    if (step == 2) {
                        graphics.setColor(0xFF514B4B);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        sprites[0].drawFrame(graphics, 1, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        debugDraw = false;
                    }

                    if (step == 3) {
                        sprites[0] = null;
                    }
                    break; }

                case 3: {
                    if (step == 0) {
                        phaseIndex = 1;
                        resetCounters();
                        resetCounters();
                        copyFrames(1);
                    }

                    if (step == 1) {
                        int result = handleTileTouch(1, 0, 0, -1);

                        // Both results lead to the same stage, and any other result keeps this
                        // scene.
                        if (result == 1) {
                            setStage(5);
                        } else if (result == 2) {
                            setStage(5);
                        }

                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        updateLayer(1, 0, 0);
                    }

                    break; }

                case 4: {
                    if (step == 0) {
                        resetQueue();
                        // Paired with the restore in step 3 under the same Settings.gravityOn
                        // check, so the value is left alone when that setting is off.
                        if (Settings.gravityOn) {
                            sleepYieldHint = 1;
                        }
                        setTileFlag(3, 5, true);
                        setStringEntry(3, 5, getString(randomInRange(605, 631)));
                        idleTimer = 0;
                    }

                    if (step == 3) {
                        if (Settings.gravityOn) {
                            sleepYieldHint = -1;
                        }
                        activeFrames = null;
                    }

                    if (step == 1) {
                        // Leaving the loading scene needs both buttonDown and confirmPressed. It
                        // then proceeds at once for currentMode 6 or 7, as set when a battle is
                        // left from phase 2 in scene 14, and otherwise only once hasFlag(4) holds.
                        if (buttonDown && confirmPressed) {
                            if (isReady() == true) {
                                setStringEntry(3, 5, getString(23));
                                setTileFlag(3, 5, true);
                            } else {
                                setTileFlag(3, 5, false);
                            }
                            if ((currentMode == 6) || (currentMode == 7)) {
                                consumeStateChange();
                            } else if (hasFlag(4) == true) {
                                consumeStateChange();
                            }
                        } else {
                            runTask();
                            // idleTimer resets to 0 after each rotation, so any time past 5000 is
                            // dropped rather than carried.
                            idleTimer += frameDelta;
                            // pick a new random text every five seconds
                            if (idleTimer > 5000) {
                                setStringEntry(3, 5, getString(randomInRange(605, 631)));
                                idleTimer = 0;
                            }
                        }
                        int tempA = 0;
                        // progress bar width, interpolated between steps when sub-steps are known
                        int fullWidth = baseFrames[3][2][5];
                        if (hasSubProgress && (subStepCount > 0)) {
                            // pipes is the next step's index, held at cursorEnd on the last step.
                            // With the numbers above, tempB is 100 and tempA is 150, so the
                            // sub-steps fill the 50 between them.
                            int pipes = (cursor + 2) < cursorEnd ? (cursor + 2) : cursorEnd;
                            int tempB = (fullWidth * (cursor + 1)) / cursorEnd;
                            tempA = (fullWidth * pipes) / cursorEnd;
                            // Shift binds looser than subtraction, so the gap (tempA - tempB) is
                            // shifted left by Settings.animSteps before dividing by subStepCount.
                            // This keeps fractional precision in the per-sub-step increment, and
                            // roundShift is applied to its multiple.
                            int tempC = (tempA - tempB << Settings.animSteps) / subStepCount;
                            int tempD = roundShift(tempC * (subStepIndex + 1)) + ((fullWidth * (cursor + 1)) / cursorEnd);
                            // Keeps the interpolated width from running past the next step's
                            // width.
                            tempA = tempD <= tempA ? tempD : tempA;
                        } else {
                            tempA = ((fullWidth * (cursor + 1)) / cursorEnd);
                        }
                        tempA = tempA <= fullWidth ? tempA : fullWidth;
                        setTileValue(3, 2, 5, tempA);
                        updateAnimations(3);
                    }

                    if (step == 2) {
                        updateLayer(3, 0, 0);
                    }
                    break; }

                case 5: {
                    if (step == 0) {
                        resetCounters();
                        resetQueue();
                    }

                    if (step == 1) {
                        if (hasFlag(4) == true) {
                            checkPendingAlert(0);
                            setStage(6);
                        }
                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        drawPanel(graphics, 0, 0, 0, 0);

                        if (isReady()) {
                            drawSprite(cachedLabels[0][1], 0, 1, 0, 0);
                        }
                    }

                    if (step == 3) {
                        sprites[1] = null;
                    }

                    break; }

                case 6: {
                    if (step == 0) {
                        activeFrames = mainMenuScript;
                        resetCounters();
                        clearFlags(false);
                    }

                    if (step == 6) {
                        updateSpriteFlags(9, true, true);
                    }

                    if (step == 1) {
                        processTiles();
                        updateTriggers();
                    }

                    if (step == 2) {
                        graphics.setColor(0x111122);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        drawScene();
                    }

                    break; }

                case 7: {
                    if (step == 0) {
                        activeFrames = mainMenuScript;
                        resetCounters();
                        clearFlags(false);
                    }

                    if (step == 6) {
                        updateSpriteFlags(0, true, true);
                        updateSpriteFlags(3, true, true);
                        updateSpriteFlags(15, true, true);
                        setLevel(15);

                    }

                    if (step == 1) {
                        processTiles();
                        updateTriggers();
                    }

                    if (step == 2) {
                        graphics.setColor(0x000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        drawScene();
                    }

                    break; }

                case 14: {
                    if (step == 0) {

                        activeFrames = null;
                        clearFlags(false);
                        paused = false;

                        int levelId = currentLevel;
                        updateSpriteFlags(0, true, true);
                        prepareLayers(6);

                        int upperLimit = splitLevelCounts(0, true)[0];
                        stageId = LevelData.stageRules[levelId][1];
                        heroLevel = LevelData.stageRules[levelId][0];
                        cooldown = LevelData.stageRules[levelId][23];
                        int baseA = LevelData.stageRules[levelId][19];
                        int baseB = LevelData.stageRules[levelId][21];
                        targetBonus = LevelData.stageRules[levelId][8];

                        // difficulty2 overrides the stage rules read above. Case 2 also forces
                        // difficulty to 3, so the difficulty 3 branch further down, with its timer
                        // and +10000 cost, always applies to it.
                        switch (difficulty2) {
                            case 0:
                                break;
                            case 1:
                                stageId = 9;
                                cooldown = 10;
                                baseA = baseA > 5 ? 5 : baseA;
                                targetBonus = -1;
                                baseB = 0;
                                break;
                            case 2:
                                difficulty = 3;
                                stageId = upperLimit;
                                cooldown = 8;
                                targetBonus = 0;
                                baseB = 0;
                                baseA = 1;
                                break;
                        }

                        // With baseA 15 and a combined value of 400, attackPower is 600. baseB 0,
                        // as forced by difficulty2 1 and 2, gives defensePower 0.
                        int baseHealthA1 = UnitStats.stages[0][stageId][0] + UnitStats.stages[1][stageId][0];
                        // forces are given in tenths
                        attackPower = (baseA * baseHealthA1) / 10;
                        defensePower = (baseB * baseHealthA1) / 10;
                        // Both counts start at the number of entries in the unit group chosen by
                        // rule 11. Difficulty 3 sizes its timer from maxUnits.
                        unitCount = maxUnits = LevelData.unitGroups[LevelData.stageRules[currentLevel][11]].length;

                        players[0].stats[10] = measure(0, focusIndex);
                        levelCosts[0] = measure(0, focusIndex);
                        players[0].stats[11] = getCostOffset(0, focusIndex);
                        bonusPoints = sizeForType(focusIndex);

                        frameTable = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
                        // Rows 0 to 3 take types 1, 3, 2 and 0 in that order, and the capped
                        // values below follow the same order. Keep the two mappings in step.
                        frameTable[0][0] = splitLevelCounts(1, false)[0];
                        frameTable[1][0] = splitLevelCounts(3, false)[0];
                        frameTable[2][0] = splitLevelCounts(2, false)[0];
                        frameTable[3][0] = splitLevelCounts(0, false)[0];

                        // capped at 100
                        frameTable[0][1] = costLevels[1][2] > 100 ? 100 : costLevels[1][2];
                        frameTable[1][1] = costLevels[3][2] > 100 ? 100 : costLevels[3][2];
                        frameTable[2][1] = costLevels[2][2] > 100 ? 100 : costLevels[2][2];
                        frameTable[3][1] = costLevels[0][2] > 100 ? 100 : costLevels[0][2];

                        players[0].stats[14] = priceTotal(0, focusIndex);
                        players[0].stats[13] = 0;

                        bonusCounts = sizeForType(heroLevel);
                        players[1].stats[10] = getCost(stageId);
                        levelCosts[1] = getCost(stageId);
                        players[1].stats[11] = UnitStats.stages[0][stageId][2] + UnitStats.stages[1][stageId][2] + 30;
                        players[1].stats[14] = baseHealthA1;
                        players[1].stats[13] = 0;

                        players[0].stats[6] = focusIndex * 3;
                        players[0].frame = players[0].stats[6];
                        players[0].spriteBody.playTrack(players[0].frame, -1);

                        // Each type uses three consecutive tracks, hence the * 3, and a positive
                        // rule 6 shifts the enemy down one type. Difficulty 2 instead switches the
                        // enemy to type heroLevel + 24 with a new Animator and starts its timer at
                        // 30000.
                        if (difficulty == 2) {
                            players[1].stats[5] = (heroLevel + 25) - 1;
                            players[1].typeId = (heroLevel + 25) - 1;
                            players[1].spriteBody = new Animator(sprites[players[1].typeId], players[1].screenX, players[1].screenY);
                            players[1].stats[6] = 0;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);
                            players[1].timer = 30000;
                        } else if (LevelData.stageRules[levelId][6] > 0) {
                            players[1].stats[6] = (heroLevel - 1) * 3;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);
                        } else {
                            players[1].stats[6] = (heroLevel) * 3;
                            players[1].frame = players[1].stats[6];
                            players[1].spriteBody.playTrack(players[1].frame, -1);

                        }

                        // Difficulty 1 uses players[2], so players must hold at least three actors
                        // here.
                        if (difficulty == 1) {
                            players[2].stats[10] = levelCosts[1];
                            players[2].stats[11] = 75;
                            players[2].state = 0;
                            extraCounts = new int[]{0, 0};
                            frameCount = 2;
                        } else if (difficulty == 3) {
                            // The timer is (maxUnits + 1) * 60000, so 4 units give 300000.
                            timerLimit = timerElapsed = (maxUnits + 1) * 60000;
                            players[1].stats[10] = getCost(stageId) + 10000;
                            levelCosts[1] = getCost(stageId) + 10000;
                            players[1].spriteOverlay = new Animator(sprites[players[1].typeId], players[1].screenX, players[1].screenY);
                            players[1].spriteOverlay.playTrack(31, -1);
                        } else if (difficulty == 4) {
                            laneLocked[0] = true;
                            laneLocked[1] = true;
                        }

                        // Bonus mode runs after the per-difficulty setup and the frameTable fill.
                        // Its values replace them: 9 and 70 in every row, and the enemy's stats
                        // copied to the player.
                        if (bonusMode) {
                            flagsA = new boolean[]{true, true, true};
                            for (int n = 0; n < achievements.length; n++) {
                                achievements[n] = true;
                            }
                            players[0].stats[10] = players[1].stats[10];
                            levelCosts[0] = players[1].stats[10];
                            players[0].stats[11] = 0;

                            frameTable[0][0] = 9;
                            frameTable[1][0] = 9;
                            frameTable[2][0] = 9;
                            frameTable[3][0] = 9;

                            frameTable[0][1] = 70;
                            frameTable[1][1] = 70;
                            frameTable[2][1] = 70;
                            frameTable[3][1] = 70;
                            players[0].stats[14] = players[1].stats[14];
                        }

                        int[] dimensions = {6, 2};
                        unitTable = (int[][]) Array.newInstance(int.class, dimensions);
                        // Rows 3 to 5 repeat the three combos of rows 0 to 2, and all six rows use
                        // the same stageId.
                        unitTable[0][0] = ComboData.comboTable[heroLevel][0];
                        unitTable[0][1] = stageId;
                        unitTable[1][0] = ComboData.comboTable[heroLevel][1];
                        unitTable[1][1] = stageId;
                        unitTable[2][0] = ComboData.comboTable[heroLevel][2];
                        unitTable[2][1] = stageId;
                        unitTable[3][0] = ComboData.comboTable[heroLevel][0];
                        unitTable[3][1] = stageId;
                        unitTable[4][0] = ComboData.comboTable[heroLevel][1];
                        unitTable[4][1] = stageId;
                        unitTable[5][0] = ComboData.comboTable[heroLevel][2];
                        unitTable[5][1] = stageId;

                        unlockedTech = new boolean[24];
                        // A negative rule 12 means nothing is unlocked. Every listed index must be
                        // below 24.
                        if (LevelData.stageRules[currentLevel][12] >= 0) {
                            for (int n = 0; n < LevelData.tileIndices[LevelData.stageRules[currentLevel][12]].length; n++) {
                                unlockedTech[LevelData.tileIndices[LevelData.stageRules[currentLevel][12]][n]] = true;
                            }
                        }

                        if (difficulty2 == 2) {
                            Actor.spawnWave((priceTotal(0, focusIndex) >> 1), LevelData.stageRules[currentLevel][14], true, false);
                            Actor.spawnFromTable(LevelData.stageRules[currentLevel][9], true);
                        } else {
                            Actor.spawnWave(LevelData.stageRules[currentLevel][13], LevelData.stageRules[currentLevel][14], true, false);
                            Actor.spawnWave(LevelData.stageRules[currentLevel][10], LevelData.stageRules[currentLevel][9], false, false);
                        }

                        int stateTable = LevelData.stageRules[currentLevel][25];
                        if (stateTable != -1) {
                            for (int m = 0; m < LevelData.tileFlags[stateTable].length / 3; m++) {
                                Actor.setUnitState(m + 1, LevelData.tileFlags[stateTable][m], LevelData.tileFlags[stateTable][m + 1], LevelData.tileFlags[stateTable][m + 2]);
                            }
                        }

                        eventIndex = 0;

                        pendingEvents = new int[]{2, 2};

                        // nextState queues the opening state consumed in step 1: 3 for a boss
                        // stage, 4 when rule 17 is set, and 0 otherwise. difficulty2 1 and 2
                        // always start at 0.
                        if (difficulty2 != 1 && difficulty2 != 2) {
                            if (LevelData.stageRules[currentLevel][15] != -1) {
                                bossStage = LevelData.stageRules[currentLevel][15];
                                inBattle = true;
                                nextState = 3;
                            } else if (LevelData.stageRules[currentLevel][17] != -1) {
                                nextState = 4;
                            } else {
                                nextState = 0;
                            }
                        } else {
                            nextState = 0;
                        }
                    }

                    if (step == 6) {
                        resetCounters();
                        updateSpriteFlags(8, true, true);
                        flushPendingReload(0, true);
                    }

                    if (step == 1) {
                        processTiles();

                        // apply a queued state change once
                        if (nextState != -1) {
                            // hoverSlot keeps the applied state for the switches below. nextState
                            // returns to -1 so the same change is not applied again on the next
                            // update.
                            hoverSlot = nextState;
                            nextState = -1;
                            // The same state number means different things per phase. In phase 0,
                            // state 0 also advances phase to 1. In phase 2, state 1 saves, picks
                            // currentMode 6 or 7 from lastEnemyIndex and sends the game to loading
                            // stage 4.
                            if (phase == 0) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        phase = 1;
                                        sortEffects(3);
                                        break; }
                                    case 3: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        updateSpriteFlags(1, true, true);
                                        break; }
                                    case 4: {
                                        paused = true;
                                        updateSpriteFlags(5, true, true);
                                        break; }
                                    default: {
                                        break; }
                                }
                            } else if (phase == 1) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        break; }
                                    case 4: {
                                        paused = true;
                                        updateSpriteFlags(5, true, true);
                                        break; }
                                    case 5: {
                                        // In phase 1, state 5 only rewrites hoverSlot to 0,
                                        // without the unpause that case 0 does.
                                        hoverSlot = 0;
                                        break; }
                                }
                            } else if (phase == 2) {
                                switch (hoverSlot) {
                                    case 0: {
                                        inBattle = false;
                                        paused = false;
                                        break; }
                                    case 1: {
                                        for (int n = 0; n < clearedFlags.length; n++) {
                                            clearedFlags[n] = false;
                                        }
                                        saveGameData();
                                        if (lastEnemyIndex != -1) {
                                            currentMode = 6;
                                        } else {
                                            currentMode = 7;
                                        }
                                        activeFrames = mainMenuScript;
                                        setStage(4);
                                        break; }
                                    case 2: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        scoreDirty = false;
                                        updateSpriteFlags(6, true, true);
                                        break; }
                                    case 3: {
                                        inBattle = true;
                                        laneLocked[0] = false;
                                        laneLocked[1] = false;
                                        updateSpriteFlags(1, true, true);
                                        break; }
                                }
                            }

                        }

                        // Actors, effect slots and waves advance only while not paused.
                        // updateTriggers below runs on every update, so slots in modes 3 and 4
                        // keep sliding and particles keep moving while paused.
                        if (paused == false) {
                            Actor.updateActors();

                            // specialStates row 0 drives effectActors[0] and row 1 drives
                            // effectActors[6]. Sub-state 0 waits for column 0 to reach 0 and the
                            // animation to finish before calling setSlotState. Sub-state 1 marks
                            // the actor done when its animation ends, and -1 means idle.
                            if (specialStates[0][1] != -1) {
                                if (specialStates[0][1] == 0) {
                                    if ((specialStates[0][0] == 0) && (effectActors[0].spriteBody.isDone())) {
                                        setSlotState(0, -1, false);
                                    }
                                } else if (specialStates[0][1] == 1) {
                                    if (effectActors[0].spriteBody.isDone()) {
                                        effectActors[0].done = true;
                                        specialStates[0][1] = -1;
                                    }
                                }
                            }

                            if (specialStates[1][1] != -1) {
                                if (specialStates[1][1] == 0) {
                                    if ((specialStates[1][0] == 0) && (effectActors[6].spriteBody.isDone())) {
                                        setSlotState(6, -1, false);
                                    }
                                } else if (specialStates[1][1] == 1) {
                                    if (effectActors[6].spriteBody.isDone()) {
                                        effectActors[6].done = true;
                                        specialStates[1][1] = -1;
                                    }
                                }
                            }

                            Actor.adjustBudget(0);
                            Actor.adjustBudget(1);

                            if (!inBattle) {
                                Actor.updateWaves();
                            }

                            Actor.sortDrawList();
                        }

                        updateTriggers();
                    }

                    if (step == 3) {
                        checkPendingAlert(0);
                    }

                    if (step == 2) {

                        drawBackground(graphics, 0, 0, screenWidth, screenHeight);

                        Actor.drawAll();
                        if (gameOver) {
                            sprites[4].drawFrame(graphics, 97, bannerX, bannerY2, 0, 0, 0);
                            // The game-over banner moves by bannerSpeed per draw step, not per
                            // update, so its speed follows the draw rate. The cleared banner below
                            // reuses the same position and does not move it.
                            bannerX += bannerSpeed;
                        }

                        if (clearedFlags[12]) {
                            sprites[4].drawFrame(graphics, 98, bannerX, bannerY2, 0, 0, 0);
                        }

                        drawScene();
                    }

                    if (step == 4) {
                        flushPendingReload(0, true);
                    }

                    // Step 5 pauses only a running game outside battle. Inside battle or when
                    // already paused it does nothing.
                    if ((step == 5) && (paused == false) && (inBattle == false)) {
                        paused = true;
                        updateSpriteFlags(2, true, true);
                    }

                    break; }
            }
        } catch (Exception e1) {
        }
    }


    /**
     * Moves each active effect tile (column 2 equal to 1) on layer 10, row n + 3, toward its
     * target in columns 0 and 1 while column 4 counts down, then hides it. baseFrames[10] needs at
     * least effectStates.length + 3 rows.
     */
    private static void updateEffects() {
        for (int n = 0; n < effectStates.length; n++) {
            if (effectStates[n][2] == 1) {
                short a1 = baseFrames[10][n + 3][2];
                short a2 = cellData[10][n + 3][3];
                short a3 = baseFrames[10][n + 3][3];

                // Above 7 the new y is a2 minus half of (target - 2 * a3 + a2). With a2 80, a3 100
                // and target 160 that is 80 - 20 = 60, which first moves away from the target.
                if (effectStates[n][4] > 7) {
                    setTileValue(10, n + 3, 3, a2 - ((effectStates[n][1] - a3 - a3 + a2) >> 1));
                } else {
                    // From 7 down to 0 this step closes (target - a2) >> (count >> 1): an eighth
                    // at 7 and 6, a quarter at 5 and 4, a half at 3 and 2, and the full gap at 1
                    // and 0. At -1 the shift count is -1, which Java masks to 31, so the step
                    // becomes 0 or -1.
                    setTileValue(10, n + 3, 3, a2 + ((effectStates[n][1] - a2) >> (effectStates[n][4] >> 1)));
                }

                // x follows only while the target y exceeds a2 by more than 5, as a1 + (target -
                // a1) * (15 - count) / 15. With a1 0, target 150 and count 10 that gives 50. Count
                // 15 leaves a1, and 0 reaches the target.
                if ((effectStates[n][1] - a2) > 5) {
                    setTileValue(10, n + 3, 2, a1 + (((effectStates[n][0] - a1) * (15 - effectStates[n][4])) / 15));
                }

                // Checked before the decrement, so the frame that first sees -1 still applies the
                // move above. The count then ends at -2.
                if (effectStates[n][4] < 0) {

                    setSpriteFlag(10, n + 3, false);
                    effectStates[n][2] = 0;
                }

                effectStates[n][4]--;
            }
        }
    }


}
