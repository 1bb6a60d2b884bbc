package com.bribetec.android.CrazyHippoPro.game;
import java.io.InputStream;

public final class cGame
    extends BaseCanvas
    implements Callback, Runnable {
  private static byte[] spriteFlags;
  private static byte[] soundFlags;
  private static byte[] rawBytes;
  private static byte[] extraBytes;
  static int tickCount;
  static int currentMode;
  private static byte[] spareBytes;
  private static byte[] cacheBytes;
  public static int viewState;
  public static boolean bonusMode;
  private static String resourceName;
  public static int sceneState;
  static boolean destroyed;
  private static short[] shortValues;
  public static int offsetX;
  public static int offsetY;
  private static short[] blockStarts;
  private static String currentPath;
  public static Actor[] sprites;
  public static int lastScore;
  private static int menuStep;
  private static int cursorRow;
  private static int cursorCol;
  private static int lastDownX;
  private static int lastDownY;
  private static int lastSelZ;
  private static int lastSelW;
  private static int deltaX;
  private static int deltaY;
  private static int holdTicks;
  private static int flagBits;
  private static int pointerX;
  public static int pointerY;
  private static int pointerY2;
  private static int prevDownX;
  private static int prevDownY;
  private static int curUpX;
  private static int curUpY;
  private static int baseScroll;
  private static int levelGoalB;
  private static int levelGoalC;
  private static int bonusPoints3;
  private static int defaultIndex;
  private static int bgIndex;
  private static int[][] bgTileSets;
  private static InputStream dataStream;
  private static int bytesRead;
  private static int[] chunkIndex;
  private static short blockCount;
  private static int blockIndex;
  private static boolean cachedMode;
  private static int[] intValues;
  static cGame instance;
  public static int[][] animTable;
  public static int lastValue;
  static int dirtyMask = 0;
  private static int busyCount = 0;
  public static Sprite[] fxSprites = null;
  public static int[] highScores;
  private static int[][] colorTable;
  private static boolean[] clearedFlags;
  private static boolean[] completedFlags;
  private static final int SAVE_SIZE;
  private static short[][][] cellData;
  private static short[][][] baseFrames;
  private static int[] cachedIndex;
  private static short[][] cachedPixels;
  private static String[][] cachedLabels;
  private static int flagCount;
  private static boolean[] flagStates;
  private static int[] screenMode;
  private static int[][] objectPositions;
  private static int[] slotFlags;
  private static int goldTotal;
  private static int characterIndex;
  private static int selectedSub;
  private static int selectedTier;
  public static int infoIndex;
  public static boolean[] achievements;
  private static boolean[] extraLocked;
  public static boolean[] flagsA;
  static int[][] groupStats;
  static int[][] costLevels;
  private static int[] bonusCounts2;
  private static boolean[] bonusFlags;
  private static int pendingAction2;
  private static int nextScene;
  private static boolean animating2;

  /**
   * Restores the saved state when the record has the expected size;
   * otherwise sets up the defaults and saves them.
   */
  private static void loadGameData() {
    final byte[] temp0 = readBytes("ELE_GAMEDATA");
    // Fields are read back in exactly the order saveGameData writes them, so any change to one
    // method must be made to the other. The default arrays give a 194-byte layout, and a record
    // whose length differs from SAVE_SIZE falls through to the defaults.
    if (temp0 != null && temp0.length == SAVE_SIZE) {
      // This branch fills arrays that already exist and uses their lengths, so they must be
      // allocated with the saved sizes before this runs.
      int sindex = 0;
      for (int i = 0; i < achievements.length; i++) {
        achievements[i] = (temp0[sindex] & 0xFF) == 1;
        sindex++;
      }
      for (int i = 0; i < extraLocked.length; i++) {
        extraLocked[i] = (temp0[sindex] & 0xFF) == 1;
        sindex++;
      }

      // Each one-byte field is read unsigned, so only 0 to 255 comes back unchanged. A value of
      // 300 is written as 44 and read back as 44.
      for (int i = 0; i < highScores.length; i++) {
        highScores[i] = (int) temp0[sindex] & 0xFF;
        sindex++;
      }

      int sindex0, sindex1;
      final int count0 = colorTable.length;
      for (sindex0 = 0; sindex0 < count0; sindex0++) {
        final int count1 = colorTable[sindex0].length;
        for (sindex1 = 0; sindex1 < count1; sindex1++) {
          colorTable[sindex0][sindex1] = (int) temp0[sindex] & 0xFF;
          sindex++;
        }
      }

      // Four-byte fields go through readIntAt and writeInt, at the same positions in both methods.
      goldTotal = readIntAt(temp0, sindex);
      sindex += 4;
      baseScroll = (int) temp0[sindex] & 0xFF;
      sindex++;
      levelGoalB = (int) temp0[sindex] & 0xFF;
      sindex++;
      levelGoalC = (int) temp0[sindex] & 0xFF;
      sindex++;

      flagsA[0] = (temp0[sindex] & 0xFF) == 1;
      sindex++;
      flagsA[1] = (temp0[sindex] & 0xFF) == 1;
      sindex++;
      flagsA[2] = (temp0[sindex] & 0xFF) == 1;
      sindex++;

      for (int i = 0; i < groupStats.length; i++) {
        groupStats[i][0] = temp0[sindex] & 0xFF;
        sindex++;
        groupStats[i][1] = readIntAt(temp0, sindex);
        sindex += 4;
        groupStats[i][2] = (int) temp0[sindex] & 0xFF;
        sindex++;
        groupStats[i][3] = (int) temp0[sindex] & 0xFF;
        sindex++;
        groupStats[i][4] = (int) temp0[sindex] & 0xFF;
        sindex++;
      }

      for (int i = 0; i < costLevels.length; i++) {
        costLevels[i][0] = temp0[sindex] & 0xFF;
        sindex++;
        costLevels[i][1] = readIntAt(temp0, sindex);
        sindex += 4;
        costLevels[i][2] = (int) temp0[sindex] & 0xFF;
        sindex++;
        // Clamps the third costLevels value read from the record to at most 100.
        if (costLevels[i][2] > 100) {
          costLevels[i][2] = 100;
        }
        if (costLevels[i][2] < 0) {
          costLevels[i][2] = 0;
        }
      }

      bonusCounts2[0] = readIntAt(temp0, sindex);
      sindex += 4;
      bonusCounts2[1] = readIntAt(temp0, sindex);
      sindex += 4;
      bonusCounts2[2] = readIntAt(temp0, sindex);
      sindex += 4;
      bonusCounts2[3] = readIntAt(temp0, sindex);
      sindex += 4;
      bonusPoints3 = (int) temp0[sindex] & 0xFF;
      sindex++;

      for (int i = 0; i < bonusFlags.length; i++) {
        bonusFlags[i] = (temp0[sindex] & 0xFF) == 1;
        sindex++;
      }

      for (int i = 0; i < clearedFlags.length; i++) {
        clearedFlags[i] = (temp0[sindex] & 0xFF) == 1;
        sindex++;
      }

      bonusMode = (temp0[sindex] & 0xFF) == 1;
      sindex++;

      for (int i = 0; i < completedFlags.length; i++) {
        completedFlags[i] = (temp0[sindex] & 0xFF) == 1;
        sindex++;
      }
    } else {
      // Defaults: the first 19 of the 24 extraLocked entries start true and the last 5 false. Only
      // the first groupStats and costLevels rows start with their flag set.
      achievements = new boolean[24];
      extraLocked = new boolean[24];
      for (int i = 0; i < extraLocked.length - 5; i++) {
        extraLocked[i] = true;
      }
      highScores = new int[5];
      colorTable = new int[2][5];
      goldTotal = 0;
      baseScroll = 0;
      levelGoalB = 0;
      levelGoalC = 0;
      flagsA = new boolean[]{true, false, false};

      groupStats = new int[][] {
          {
          1, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          , {
          0, 0, 0, 0, 0}
          ,
      };

      costLevels = new int[][] {
          {
          1, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          , {
          0, 0, 2 * 60}
          ,
      };

      bonusCounts2 = new int[] {
          0, 50, 50, 50};

      bonusPoints3 = 0;
      bonusFlags = new boolean[3];
      clearedFlags = new boolean[13];
      bonusMode = true;

      completedFlags = new boolean[7];
      completedFlags[0] = true;
      // Writes the defaults right away, so the next start finds a record of the saved size.
      saveGameData();
    }
  }

  public static void setSlotState(int slot, int soundIdx, boolean resetFrame) {
    final Sprite[] sprites = fxSprites;
    sprites[slot].done = false;
    if (resetFrame) {
      // Slot 6 uses animTable row 1, and every other slot uses row 0.
      animTable[slot == 6 ? 1 : 0][1] = 0;
      // A soundIdx of 3 or more wins over the slot 0 case, so slot 0 with soundIdx 3 also starts
      // at frame 6.
      if (soundIdx >= 3) {
        sprites[slot].frame = 6;
        sprites[slot].spriteBody.setAction(6, 1);
      } else if (slot == 0) {
        sprites[slot].frame = 0;
        sprites[slot].spriteBody.setAction(0, 1);
      } else {
        sprites[slot].frame = 3;
        sprites[slot].spriteBody.setAction(3, 1);
      }
    } else {
      animTable[slot == 6 ? 1 : 0][1] = 1;
      // Plays the action two past the stored frame, and the stored frame is left unchanged.
      sprites[slot].spriteBody.setAction(sprites[slot].frame + 2, 1);
    }
  }

  static final void clearFlag(int flag, boolean v) {
    dirtyMask &= ~ (1 << flag);
    // Shift binds tighter than &, so this tests (1 << flag) & 0x1F. Only flags 0 to 4 also clear
    // the matching bit of busyCount. Java uses only the low 5 bits of flag as the shift distance.
    if ( (1 << flag &0x001F) != 0) {
      busyCount &= ~ (1 << flag);
    }
  }

  /**
   * Fills the given rectangle, cut to the current clip, with the background tiles.
   * Small areas are drawn in one call, larger ones tile by tile.
   */
  public static void drawRegion(Graphics g, int x, int y, int width, int height) {
    int x0 = g.getClipX();
    int y0 = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Cuts the requested rectangle to the current clip. An empty intersection draws nothing and
    // leaves the clip unchanged.
    int x2 = (x > x0 ? x : x0);
    int y2 = (y > y0 ? y : y0);
    int x3 = (x + width < x0 + clipW ? x + width : x0 + clipW);
    int y3 = (y + height < y0 + clipH ? y + height : y0 + clipH);
    int x1 = x3 - x2;
    int y1 = y3 - y2;
    if (x1 <= 0 || y1 <= 0) {
      return;
    }
    setClip(g, x2, y2, x1, y1);
    // An area smaller than one tile is drawn in a single call. Larger areas step by whole tiles,
    // and the clip set above trims the last row and column. For example, with 16-pixel tiles a
    // 10x10 area (100 < 256) is one call.
    if (x1 * y1 < Settings.tileSize * Settings.tileSize) {
      drawIndexedImage(g, bgTileSets[bgIndex], 0, x1, x2, y2, x1, y1, true, true, 0, -1, true);
    } else {
      x3 = x1 + x2;
      y3 = y1 + y2;
      for (; x2 < x3; x2 += Settings.tileSize) {
        for (int ty = y2; ty < y3; ty += Settings.tileSize) {
          drawIndexedImage(g, bgTileSets[bgIndex], 0, Settings.tileSize, x2, ty, Settings.tileSize, Settings.tileSize, true, true, 0, -1, true);
        }
      }
    }
    // Puts back the clip the caller had.
    setClip(g, x0, y0, clipW, clipH);
  }

  /**
   * Bit i is set for each of the 16 channels that is active, or alternately
   * active when the sprite's flag 0x20 is set.
   */
  private static int buildItemMask(int idx) {
    int mask;
    if (sprites[idx] == null) {
      mask = 0;
    } else {
      mask = 0;
      for (int i = 0; i < 16; i++) {
        if (sprites[idx].isActive(i)
            || ((spriteFlags[idx] & 0x20) != 0 && sprites[idx].isAltActive(i))) {
          mask |= (1 << i);
        }
      }
    }
    return mask;
  }

  /**
   * Writes the state in the same layout that loadGameData reads.
   */
  private static void saveGameData() {
    // Every field is written at the same position loadGameData reads it from. Integers wider than
    // a byte keep only their low 8 bits here.
    final byte[] temp0 = new byte[SAVE_SIZE];
    int sindex = 0;

    for (int i = 0; i < achievements.length; i++) {
      temp0[sindex] = achievements[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < extraLocked.length; i++) {
      temp0[sindex] = extraLocked[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < highScores.length; i++) {
      temp0[sindex] = (byte) highScores[i];
      sindex++;
    }

    int sindex0, sindex1;
    final int count0 = colorTable.length;
    for (sindex0 = 0; sindex0 < count0; sindex0++) {
      final int count1 = colorTable[sindex0].length;
      for (sindex1 = 0; sindex1 < count1; sindex1++) {
        temp0[sindex] = (byte) colorTable[sindex0][sindex1];
        sindex++;
      }
    }

    writeInt(goldTotal, temp0, sindex);
    sindex += 4;
    temp0[sindex] = (byte) baseScroll;
    sindex++;
    temp0[sindex] = (byte) levelGoalB;
    sindex++;
    temp0[sindex] = (byte) levelGoalC;
    sindex++;

    temp0[sindex] = flagsA[0] ? (byte) 1 : 0;
    sindex++;
    temp0[sindex] = flagsA[1] ? (byte) 1 : 0;
    sindex++;
    temp0[sindex] = flagsA[2] ? (byte) 1 : 0;
    sindex++;

    for (int i = 0; i < groupStats.length; i++) {
      temp0[sindex] = (byte) groupStats[i][0];
      sindex++;
      writeInt(groupStats[i][1], temp0, sindex);
      sindex += 4;
      temp0[sindex] = (byte) groupStats[i][2];
      sindex++;
      temp0[sindex] = (byte) groupStats[i][3];
      sindex++;
      temp0[sindex] = (byte) groupStats[i][4];
      sindex++;
    }

    for (int i = 0; i < costLevels.length; i++) {
      temp0[sindex] = (byte) costLevels[i][0];
      sindex++;
      writeInt(costLevels[i][1], temp0, sindex);
      sindex += 4;
      temp0[sindex] = (byte) costLevels[i][2];
      sindex++;
    }

    writeInt(bonusCounts2[0], temp0, sindex);
    sindex += 4;
    writeInt(bonusCounts2[1], temp0, sindex);
    sindex += 4;
    writeInt(bonusCounts2[2], temp0, sindex);
    sindex += 4;
    writeInt(bonusCounts2[3], temp0, sindex);
    sindex += 4;
    temp0[sindex] = (byte) bonusPoints3;
    sindex++;

    for (int i = 0; i < bonusFlags.length; i++) {
      temp0[sindex] = bonusFlags[i] ? (byte) 1 : 0;
      sindex++;
    }

    for (int i = 0; i < clearedFlags.length; i++) {
      temp0[sindex] = clearedFlags[i] ? (byte) 1 : 0;
      sindex++;
    }

    temp0[sindex] = bonusMode ? (byte) 1 : 0;
    sindex++;

    for (int i = 0; i < completedFlags.length; i++) {
      temp0[sindex] = completedFlags[i] ? (byte) 1 : 0;
      sindex++;
    }
    writeChunked("ELE_GAMEDATA", temp0);
  }

  private static int findActiveSlot(int idx) {
    // Returns the first index from idx up to 12 whose soundFlags entry is nonzero, or -1 if there
    // is none, including when idx is 13 or more.
    for (int i = idx; i < 13; i++) {
      if (soundFlags[i] != 0) {
        return i;
      }
    }
    return ( -1);
  }

  private static void resetSpriteCaches() {
    cellData = new short[19][][];
    baseFrames = new short[19][][];
    cachedIndex = new int[19];
    cachedPixels = new short[19][];
    cachedLabels = new String[19][];
    for (int i = 0; i < 19; i++) {
      cellData[i] = null;
      baseFrames[i] = null;
      cachedIndex[i] = defaultIndex - 1;
      cachedPixels[i] = null;
      cachedLabels[i] = null;
    }
  }

  private static int getSlotCount(int v) {
    // Values 1 and 2 give 2, 3 to 6 give 1, 7 to 18 give 3, and anything else gives 0.
    switch (v) {
      case 1:
      case 2:
        return 2;
      case 3:
      case 4:
      case 5:
      case 6:
        return 1;
      case 18:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return 3;
    }
    return 0;
  }

  private static void resetCounters() {
    menuStep = 0;
    cursorRow = -1;
    cursorCol = -1;
    lastDownX = -1;
    lastDownY = -1;
    lastSelZ = -1;
    lastSelW = -1;
    deltaX = 0;
    deltaY = 0;
    holdTicks = 0;
    flagBits = 0;
    pointerX = lastScore;
    pointerY2 = pointerY;
    prevDownX = -1;
    prevDownY = -1;
    curUpX = -1;
    curUpY = -1;
  }

  private static void onScreenAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[14] = 0;
        resetSlot(14);
        break;
      case 1:
        animateScroll();
        break;
      case 4:
        // Taps are ignored while animating2 is set. Values 1 to 7 select info pages 0 to 6.
        if (!animating2) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              infoIndex = val - 1;
              layoutResultPage();
              applyStage(1, false);
              refreshRows(1);
              return;
            case 13:
              refreshRows(3);
              applyStage(2, false);
              return;
            // Values 32, 50 and 64 open levels 10, 13 and 12, and each of them sets nextScene to
            // 14 first.
            case 32:
              nextScene = 14;
              updateSpriteFlags(pendingAction2, false, true);
              updateSpriteFlags(10, true, true);
              setLevel(10);
              applyStage(0, false);
              return;
            case 50:
              nextScene = 14;
              updateSpriteFlags(pendingAction2, false, true);
              updateSpriteFlags(13, true, true);
              setLevel(13);
              applyStage(0, false);
              return;
            case 64:
              nextScene = 14;
              updateSpriteFlags(pendingAction2, false, true);
              updateSpriteFlags(12, true, true);
              setLevel(12);
              applyStage(0, false);
              return;
          }
        }
        break;
      case 6:
        screenMode[14] = 3;
        updateHudIcons();
        return;
      case 7:
        screenMode[14] = 4;
        setSlotLocked(14, false);
        return;
    }
  }

  private static int getCost(int a) {
    // Adds the second value of entry a from both UpgradeTable stages, plus 2000.
    return UpgradeTable.stages[0][a][1] + UpgradeTable.stages[1][a][1] + 2000;
  }

  private static void resetTimers() {
    menuStep = 0;
    holdTicks = 0;
    flagBits = 0;
  }

  private static void onMenuAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[12] = 0;
        resetSlot(12);
        break;
      case 1:
        animateScroll();
        updateAnimations(8);
        break;
      case 4:
        if (!animating2) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              characterIndex = val - 1;
              showCharacterDetail();
              setPendingFlag(1, true);
              applyStage(2, true);
              break;
            case 52:
            case 53:
            case 54:
              // Values 52 to 54 pick sub-stat 0 to 2, which is stored in groupStats column 2 to 4.
              selectedSub = val - 52;
              // At 9 or above, the message with soundIds[3] is shown. Below that, bonus counts 1
              // to 3 must each reach the UpgradeTable.offsets entry for the stat's current value.
              if (groupStats[characterIndex][selectedSub + 2] >= 9) {
                setBoundsRect( -1, 337, SoundIds.soundIds[3], 3);
              } else if (bonusCounts2[1] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][0] &&
                         bonusCounts2[2] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][1] &&
                         bonusCounts2[3] >=
                         UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][2]) {
                // Slot 0 is left at 0 because this upgrade costs nothing from bonusCounts2[0].
                int[] temp0 = new int[] {
                    0
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][0]
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][1]
                    , UpgradeTable.offsets[characterIndex][groupStats[characterIndex][selectedSub + 2]][2]};
                drawWithParams(5, cellData[8][selectedSub + 27][6], -1, 7, temp0);
              } else {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
              }
              break;
          }
        }
        break;
      case 6:
        screenMode[12] = 3;
        // Tile bit i + 1 reflects whether group i has its flag set.
        for (int i = 0; i < groupStats.length; i++) {
          setTileBit(8, i + 1, groupStats[i][0] == 1);
        }
        break;
      case 7:
        screenMode[12] = 4;
        break;
    }
  }

  private static int roundShift(int a) {
    // Adds half of 2^animSteps before the shift, so the result is rounded to nearest rather than
    // cut off. In the shift, the subtraction binds first. For example, with animSteps 4 and a =
    // 24: (8 + 24) >> 4 = 2.
    return ((1 << Settings.animSteps - 1) + a) >> Settings.animSteps;
  }

  private static void initSlotArrays() {
    // Arrays are allocated only when null and are reused after that. The loop clears only the
    // first two objectPositions columns.
    if (flagStates == null) {
      flagStates = new boolean[flagCount];
    }
    if (slotFlags == null) {
      slotFlags = new int[flagCount];
    }
    if (screenMode == null) {
      screenMode = new int[flagCount];
    }
    if (objectPositions == null) {
      objectPositions = new int[flagCount][3];
    }
    for (int i = 0; i < flagCount; i++) {
      flagStates[i] = false;
      slotFlags[i] = 0;
      screenMode[i] = 0;
      objectPositions[i][0] = 0;
      objectPositions[i][1] = 0;
    }
    clearFlags(false);
  }

  private static void onUpgradeAction(int action, int val) {
    switch (action) {
      case 0:
        screenMode[13] = 0;
        resetSlot(13);
        break;
      case 1:
        updateAnimations(9);
        animateScroll();
        break;
      case 4:
        if (!animating2) {
          switch (val) {
            case 1:
            case 2:
            case 3:
            case 4:
              selectedTier = val - 1;
              showSkillDetail();
              setPendingFlag(1, true);
              applyStage(2, true);
              break;
            case 17: {
              int ki = splitLevelCounts(selectedTier, false)[0];
              int kj = splitLevelCounts(selectedTier, false)[1];
              int[] temp3 = new int[] {
                  0, 0, 0, 0};

              // number of 50-point units still needed, rounded up
              int hj = (UpgradeTable.costs[ki] - kj) / 50;
              if ( (UpgradeTable.costs[ki] - kj) % 50 != 0) {
                hj++;
              }
              if (selectedTier == 0) {
                // Tier 0 splits the units over bonus counts 1 to 3, and slot 1 takes the
                // remainder. For example, 7 units become 3, 2 and 2.
                temp3[1] = hj - (2 * (hj / 3));
                temp3[2] = hj / 3;
                temp3[3] = hj / 3;
              } else {
                temp3[selectedTier] = hj;
              }
              // Tier level 9 and above always takes the first branch, whatever the counts are.
              if (splitLevelCounts(selectedTier, false)[0] >= 9) {
                setBoundsRect( -1, 337, SoundIds.soundIds[3], 3);
              } else if (bonusCounts2[0] >= temp3[0] && bonusCounts2[1] >= temp3[1] && bonusCounts2[2] >= temp3[2] &&
                         bonusCounts2[3] >= temp3[3]) {
                drawWithParams( -1, selectedTier * 3 + 165, 538, 7, temp3);
              } else {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
              }
              break;
            }
            case 48:
              // For tier 0, this rejects only when all three counts are at or below zero. Any
              // other tier needs its own count above zero.
              if (selectedTier == 0 && bonusCounts2[1] <= 0 && bonusCounts2[2] <= 0 && bonusCounts2[3] <= 0 ||
                  selectedTier != 0 && bonusCounts2[selectedTier] <= 0) {
                setBoundsRect( -1, 337, SoundIds.soundIds[0], 0);
                break;
              }
              if (selectedTier == 0) {
                bonusCounts2[1]--;
                bonusCounts2[2]--;
                bonusCounts2[3]--;
                addPopup(cellData[5][11][2], cellData[5][11][3] + 15, "-1", 20, 0,
                         5, 1, -1);
                addPopup(cellData[5][12][2], cellData[5][12][3] + 15, "-1",
                         20, 0, 5, 1, -1);
                addPopup(cellData[5][13][2], cellData[5][13][3] + 15, "-1", 20, 0,
                         5, 1, -1);
              } else {
                bonusCounts2[selectedTier]--;
                addPopup(cellData[5][selectedTier + 10][2], cellData[5][selectedTier + 10][3] + 15, "-1", 20, 0, 5, 1, -1);
              }
              // Experience is added only below level 9, while the +5 to the third value is always
              // applied and capped at 120.
              if (splitLevelCounts(selectedTier, false)[0] < 9) {
                costLevels[selectedTier][1] += 50;
                addPopup(cellData[9][48][2], cellData[9][48][3] - 30, "  经验值+50", 15, 0, 6, 0, -1);
              }
              costLevels[selectedTier][2] += 5;
              if (costLevels[selectedTier][2] > 120) {
                costLevels[selectedTier][2] = 120;
              }
              addPopup(cellData[9][48][2] - 50, cellData[9][48][3] - 30, "心情+5", 15, 0, 6, 0, -1);
              showSkillDetail();
              setScoreLabels(true);
              break;
          }
        }
        break;
      case 6:
        screenMode[13] = 3;
        // Tile bits 1 to 4 reflect which of the four costLevels rows have their flag set.
        setTileBit(9, 1, costLevels[0][0] == 1);
        setTileBit(9, 2, costLevels[1][0] == 1);
        setTileBit(9, 3, costLevels[2][0] == 1);
        setTileBit(9, 4, costLevels[3][0] == 1);
        break;
      case 7:
        screenMode[13] = 4;
        break;
    }
  }

  /**
   * Moves the data stream to the given chunk, opening the block file that holds it,
   * and returns the chunk's size left after its first byte.
   */
  private static int readChunk(int pos) {
    // Finds the last block whose start index is not above pos, so chunk pos lives in block i and
    // its entry in chunkIndex is pos minus that block's start.
    int i = blockCount - 1;
    while (i >= 0 && blockStarts[i] > pos) {
      i--;
    }
    if (blockIndex != i) {
      blockIndex = i;
      releaseBuffers();
      if (blockIndex == 0) {
        String name = currentPath;
        currentPath = null;
        openFile(name);
      } else {
        dataStream = openDataStream(currentPath + "." + blockIndex);
        loadIntTable();
      }
    } else if (dataStream == null) {
      if (blockIndex == 0) {
        String name = currentPath;
        currentPath = null;
        openFile(name);
      } else {
        dataStream = openDataStream(currentPath + "." + blockIndex);
      }
    }
    pos -= blockStarts[blockIndex];
    int offset = chunkIndex[pos];
    // Chunk size comes from the next offset, so chunkIndex needs one more entry than there are
    // chunks. For example, offsets 100 and 130 give a size of 30.
    int size = chunkIndex[pos + 1] - chunkIndex[pos];
    // The stream only moves forward. If it is already past the chunk it is reopened and skipped
    // from the start; otherwise only the gap is skipped. For example, with bytesRead 40 and the
    // chunk at 100, 60 bytes are skipped.
    if (bytesRead != offset) {
      if (bytesRead > offset) {
        closeStream();
        if (blockIndex == 0) {
          dataStream = openDataStream(currentPath);
        } else {
          dataStream = openDataStream(currentPath + "." + blockIndex);
        }
      } else {
        offset -= bytesRead;
      }
      skipBytes(offset);
    }
    cachedMode = false;
    // The chunk's first byte goes to setFlagBase, so the caller gets the size left after it: 29 in
    // the example above. An empty chunk reads nothing and returns 0.
    if (size > 0) {
      setFlagBase(readByte() & 0xFF);
      size--;
    }
    return size;
  }

}
