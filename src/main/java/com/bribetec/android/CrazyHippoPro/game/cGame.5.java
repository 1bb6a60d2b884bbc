package com.bribetec.android.CrazyHippoPro.game;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

public final class cGame extends BaseCanvas implements Callback, Runnable {
  private static byte[] spriteFlags;
  public static int centerX;
  public static int centerY;
  static int frameTimer;
  static int cycle;
  static int frameCounter;
  public static boolean paused;
  public static int[] data;
  public static int hudY;
  public static int hudX;
  public static int levelIndex;
  private static String statusText;
  public static int animTick;
  public static int coins;
  private static short[] shortTable;
  public static int buttonWidth;
  public static int buttonHeight;
  public static int itemCount;
  public static int frameCount2;
  public static int frameIndex;
  static int bannerY;
  static int fontSize;
  public static Sprite[] sprites;
  public static int cellWidth;
  public static int cellHeight;
  public static int cellGap;
  public static int boardHeight;
  private static int dataIndex;
  private static int goldBase;
  private static int expBase;
  private static int barTop;
  private static int dialogDelay;
  private static int maxHp;
  private static int statRange;
  private static int iconY;
  private static int iconX;
  private static int iconBoxWidth;
  private static int iconGap;
  private static int iconBorder;
  static int offsetLeft;
  static int offsetTop;
  static int offsetNegativeX;
  static int offsetNegativeY;
  static int offsetPositiveY;
  static int offsetSmall;
  static int panelSizeA;
  static int panelSizeB;
  static int panelBottomY;
  private static int labelX;
  private static int bannerX;
  private static int bannerY2;
  private static int bannerSpeed;
  private static int barWidth;
  private static int bottleHeight;
  private static int bottleDepth;
  private static int barHeight;
  private static int barLeft;
  public static int leftX;
  private static int[][] pointCoords;
  public static int middleX;
  private static int baseScroll;
  private static int levelGoalB;
  private static int levelGoalC;
  public static int frameCounter2;
  private static int gridLeft;
  private static int gridRight;
  private static int gridTop;
  private static int gridBottom;
  private static int[][] gateLimits;
  private static int[] gateWidths;
  private static int tileHeight;
  private static int tileWidth;
  private static boolean wideLayout;
  public static int topY;
  private static Random random;
  private static int[][] actorStates;
  public static int bottomY;
  private static InputStream dataStream;
  private static int bytesRead;
  private static int[] intScratch;
  public static int centerY2;
  public static int gridY;
  public static int cellPadX;
  public static int cellPadY;
  private static int[][][] cellGrid;
  public static int cameraX;
  public static int cameraY;
  public static Graphics graphics = null;
  /**
   * Copied from Settings once when the class initialises; later writes to Settings are not seen
   * here, and loadLayout reads these copies.
   */
  static int screenWidth = Settings.screenWidth;
  static int screenHeight = Settings.screenHeight;
  private static int bytesConsumed = 0;
  /**
   * Order is tied to screenSizeIndex: 0, 1, 2 map to these folders in turn.
   */
  private static String[] resourceFolders = { "/480_800",
      "/240_320", "/320_480" };
  private static int screenSizeIndex;
  private static short[][][] cellData;
  static int startTimer;
  private static String[] imagePaths;
  private static int[] screenMode;
  private static boolean pendingAction;
  private static int levelType;
  private static int[] boundsBuffer;
  private static int cellIndex;
  public static int difficulty2;
  public static int currentLevel;
  private static int offset;
  private static int[] bonusCounts2;
  public static boolean loaded;
  private static int pendingAction2;
  private static int nextScene;
  private static boolean hasTimers;
  private static boolean effectsEnabled;
  private static int actorCount;
  private static int cellsPerRow;

  private static void initActors() {
    // Effects stay off while the actor arrays are replaced.
    effectsEnabled = false;

    // Each actor row has ten ints; slots 0 and 1 start at a random point on screen.
    int[] dims = { actorCount, 10 };
    actorStates = (int[][]) Array.newInstance(int.class, dims);

    int[] dims3 = { actorCount, cellsPerRow, 3 };
    cellGrid = (int[][][]) Array.newInstance(int.class, dims3);

    {
      for (int i = 0; i < actorCount; ++i) {
        actorStates[i][0] = randomInRange(0, screenWidth);
        actorStates[i][1] = randomInRange(0, screenHeight);
        // For example, this range yields 1000 to 1254.
        actorStates[i][2] = randomInRange(1000, 1255);
        actorStates[i][3] = 1;
        actorStates[i][4] = 1;
        actorStates[i][5] = 0;
        actorStates[i][6] = 0;
        actorStates[i][7] = 0;
        actorStates[i][8] = 30;
        actorStates[i][9] = 20;
        for (int j = 0; j < cellsPerRow; ++j) {
          cellGrid[i][j][2] = 0;
        }
      }
    }

    // Effects come back on only for the wide layout, which only index 0 sets.
    effectsEnabled = wideLayout;
  }

  /**
   * Mode 0 uses tiles 4, 9 and 6; any other mode shifts each one along by one.
   */
  private static void setupButtons(int mode) {
    if (mode == 0) {
      setTileValue(6, 4, 10, 0);
      setTileValue(6, 9, 10, 0);
      setTileValue(6, 6, 18, 0);
    } else {
      setTileValue(6, 5, 10, 0);
      setTileValue(6, 10, 10, 0);
      setTileValue(6, 7, 18, 0);
    }
  }

  private static void handleCommand(int cmd) {
    // While hasTimers is set, every command is ignored.
    if (!hasTimers) {
      switch (cmd) {
        case 1:
          advanceTurn();
          levelType = -1;
          return;

        case 2:
          // Cases 2 to 6 share one pattern: skip if the target scene is already current, else hide
          // the current scene's sprites, show the target's, then set the level and apply stage 6.
          if (pendingAction2 != 15) {
            nextScene = -1;
            updateSpriteFlags(pendingAction2, false, true);
            updateSpriteFlags(15, true, true);
            setLevel(15);
            applyStage(6, false);
          }
          return;

        case 3:
          if (pendingAction2 != 10) {
            nextScene = -1;
            updateSpriteFlags(pendingAction2, false, true);
            updateSpriteFlags(10, true, true);
            setLevel(10);
            applyStage(6, false);
          }
          return;

        case 4:
          if (pendingAction2 != 11) {
            nextScene = -1;
            updateSpriteFlags(pendingAction2, false, true);
            updateSpriteFlags(11, true, true);
            setLevel(11);
            applyStage(6, false);
          }
          return;

        case 5:
          if (pendingAction2 != 12) {
            nextScene = -1;
            updateSpriteFlags(pendingAction2, false, true);
            updateSpriteFlags(12, true, true);
            setLevel(12);
            applyStage(6, false);
          }
          return;

        case 6:
          if (pendingAction2 != 13) {
            nextScene = -1;
            updateSpriteFlags(pendingAction2, false, true);
            updateSpriteFlags(13, true, true);
            setLevel(13);
            applyStage(6, false);
          }
          return;

        case 7:
          // With levelType 0, the flag and type are cleared, then the command-3 scene switch and
          // select 4 are reused.
          if (levelType == 0) {
            pendingAction = false;
            levelType = -1;
            handleCommand(3);
            handleSelect(4);
          } else
            switch (pendingAction2) {
              case 4:
                // pendingAction is set only when levelType is 6 or more.
                if (levelType >= 6) {
                  pendingAction = true;
                } else {
                  pendingAction = false;
                }

                advanceTurn();
                break;
              case 11:
                // Every one of the four counts must reach its entry in row 24; one short count
                // takes the first branch.
                if (bonusCounts2[0] < UpgradeTable.shapes[24][0]
                    || bonusCounts2[1] < UpgradeTable.shapes[24][1]
                    || bonusCounts2[2] < UpgradeTable.shapes[24][2]
                    || bonusCounts2[3] < UpgradeTable.shapes[24][3]) {
                  setBoundsRect(-1, 337, SoundIds.soundIds[0], 0);
                } else {
                  drawWithParams(-1, cellData[7][10][6], 474, 8,
                      UpgradeTable.shapes[24]);
                }
                break;
              case 14:
                // Six entries per cell index. For example, cellIndex 2 and offset 3 give level 15.
                currentLevel = cellIndex * 6 + offset;
                // Both state entries are set to 2 before resetLevel and enterState run.
                screenMode[14] = 2;
                updateSpriteFlags(14, false, false);
                screenMode[3] = 2;
                updateSpriteFlags(3, false, false);
                resetLevel();
                enterState(dataIndex, true);
            }
        default:

          break;
      }
    }
  }

  /**
   * Types outside 0 to 7 get {0, 0}, since a new int array starts zeroed.
   */
  private static int[] sizeForType(int type) {
    int[] size = new int[2];
    switch (type) {
      case 0:
        size[0] = 0;
        size[1] = 0;
        break;
      case 1:
        size[0] = 0;
        size[1] = 0;
        break;
      case 2:
        size[0] = 0;
        size[1] = 2;
        break;
      case 3:
        size[0] = 2;
        size[1] = 2;
        break;
      case 4:
        size[0] = 2;
        size[1] = 1;
        break;
      case 5:
        size[0] = 0;
        size[1] = 1;
        break;
      case 6:
        size[0] = 1;
        size[1] = 1;
        break;
      case 7:
        size[0] = 3;
        size[1] = 3;
    }

    return size;
  }

  /**
   * Difficulty 2 falls into the empty case 3, so the result is unchanged. Difficulty 3 and unknown
   * values keep baseScroll.
   */
  static int currentScroll() {
    int var = baseScroll;
    switch (difficulty2) {
      case 0:
        var = baseScroll;
        break;
      case 1:
        var = levelGoalB;
        break;
      case 2:
        var = levelGoalC;
      case 3:
    }

    return var;
  }

  /**
   * Returns a value from min up to max - 1. When min equals max, max comes back without drawing
   * from random.
   */
  static int randomInRange(int min, int max) {
    if (max != min) {
      int r = random.nextInt();
      if (r < 0) r = -r;
      max = r % (max - min) + min;
    }

    return max;
  }

  /**
   * The second argument is not used.
   */
  static final int getClipLeft(Graphics g, boolean ignored) {
    return g.getClipX();
  }

  private static int readByte(InputStream is) throws IOException {
    int b = is.read();
    // End of stream (-1) does not advance the consumed count.
    if (b >= 0) bytesConsumed++;
    return b;
  }

  // Reads until len bytes arrived or the stream fails; always reports len as read.
  private static int readFully(InputStream stream, byte[] buf, int off, int len) {
    int bytesRead = 0;
    int remaining = len;

    while (remaining > 0) {
      try {
        int bytesReadNow = stream.read(buf, bytesRead, remaining);
        remaining -= bytesReadNow;
        bytesRead += bytesReadNow;
        continue;
      } catch (Exception e) {
      }
      break;
    }

    bytesConsumed += len;
    return len;
  }

  /**
   * Same loop as readFully, but it reads dataStream and advances bytesRead, not bytesConsumed.
   */
  private static int readFullyFromResource(byte[] buf, int offset, int length) {
    int bytesRead2 = 0;
    int remaining = length;

    while (remaining > 0) {
      try {
        int bytesReadNow = dataStream.read(buf, bytesRead2, remaining);
        remaining -= bytesReadNow;
        bytesRead2 += bytesReadNow;
        continue;
      } catch (Exception e) {
      }
      break;
    }

    bytesRead += length;
    return length;
  }

  static final Image createPaletteImage(int[] pixels, int w, int h,
                                        boolean mutable) {
    return Image.create(pixels, w, h, mutable);
  }

  private static Sprite buildActor(int itemId, int flags, int layerIdA,
                                   int layerIdB, boolean outline, boolean flip, boolean active) {
    Sprite sprite = new Sprite();
    sprite.load(decompressBlock(itemId), 0);
    // active, not flip, decides whether the sprite is mirrored.
    if (active) {
      sprite.setFlipped(true);
    }

    // Walks bits until no set bit remains above i. For example, flags 0b101 adds layers 0 and 2.
    for (int i = 0; flags >> i != 0; i++) {
      // Layers are added only when outline is true.
      if ((flags >> i & 1) != 0 && outline) {
        sprite.addLayer(i, 0, -1, -1);
      }
    }

    // The outline needs both outline and flip.
    if (outline && flip) {
      sprite.setOutline(true);
    }

    return sprite;
  }

  /**
   * The class argument is not used; the lookup goes by path alone.
   */
  public static final InputStream loadResource(Class clazz, String path) {
    return ResourceLoader.getResourceAsStream(path);
  }

  private static String resourcePath(String filename) {
    // For example, index 2 with "/6" gives "/320_480/6".
    return resourceFolders[screenSizeIndex] + filename;
  }

  public static void loadLayout() {
    imagePaths = new String[] { resourcePath("/6") };
    if (screenSizeIndex == 0) {
      gridLeft = 248;
      gridRight = 466;
      // Relative to screenHeight, so the result depends on the height copy taken at class load.
      gridTop = 524 - screenHeight;
      gridBottom = 740 - screenHeight;
      // Sixteen rows, indexed the same as gateWidths. -1 marks a limit that is not used; rows 0 to
      // 9 have none.
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 105, 605, -1, -1 },
        { 150, 650, 100, 250 },
        { 150, 650, 100, 250 },
        { 150, 650, 100, 250 },
        { 68, 734, 100, 250 },
        { 150, 650, -1, -1 } 
      };
      // Must keep 16 entries in step with gateLimits in every branch.
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 150, 250, 250, 250, 133, 250 };
      wideLayout = true;
      tileHeight = 74;
      tileWidth = 25;
    } else if (screenSizeIndex == 2) {
      gridLeft = 147;
      gridRight = 278;
      gridTop = 354 - screenHeight;
      gridBottom = 483 - screenHeight;
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 63, 363, -1, -1 },
        { 90, 390, 50, 200 },
        { 90, 390, 50, 200 },
        { 90, 390, 50, 200 },
        { 41, 440, 50, 200 },
        { 90, 390, -1, -1 } 
      };
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 150, 150, 150, 80, 150 };
      wideLayout = false;
      tileHeight = 44;
      tileWidth = 15;
    } else if (screenSizeIndex == 1) {
      gridLeft = 99;
      gridRight = 186;
      gridTop = 262 - screenHeight;
      gridBottom = 348 - screenHeight;
      gateLimits = new int[][] {
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { -1, -1, -1, -1 },
        { 42, 242, 40, 100 },
        { 60, 260, 40, 100 },
        { 60, 260, 40, 100 },
        { 27, 293, 40, 100 },
        { 60, 260, -1, -1 } 
      };
      gateWidths = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 100, 100, 100, 53, 100 };
      wideLayout = false;
      tileHeight = 29;
      tileWidth = 10;
    }

    if (screenSizeIndex == 0) {
      // Every branch must keep 42 pairs in the same order so an index names the same point at each
      // size.
      pointCoords = new int[][] { 
        { 449, 593 }, { 349, 656 }, 
        { 464, 721 }, { 545, 703 }, 
        { 670, 643 }, { 624, 583 }, 
        { 493, 766 }, { 296, 702 }, 
        { 417, 687 }, { 529, 627 }, 
        { 581, 752 }, { 667, 655 }, 
        { 337, 761 }, { 490, 784 }, 
        { 645, 756 }, { 540, 716 }, 
        { 437, 719 }, { 603, 611 }, 
        { 427, 774 }, { 594, 734 }, 
        { 519, 708 }, { 357, 687 }, 
        { 435, 674 }, { 660, 685 }, 
        { 325, 728 }, { 397, 783 }, 
        { 556, 778 }, { 623, 707 }, 
        { 529, 678 }, { 467, 721 }, 
        { 290, 756 }, { 399, 769 }, 
        { 472, 736 }, { 581, 759 }, 
        { 687, 721 }, { 604, 636 }, 
        { 403, 763 }, { 342, 714 }, 
        { 459, 696 }, { 537, 734 }, 
        { 636, 692 }, { 574, 772 }
      };
    } else if (screenSizeIndex == 1) {
      pointCoords = new int[][] { 
        { 179, 307 }, 
        { 139, 332 }, 
        { 185, 358 }, 
        { 218, 351 }, 
        { 268, 327 }, 
        { 249, 303 }, 
        { 197, 376 }, 
        { 118, 350 }, 
        { 166, 344 }, 
        { 211, 320 }, 
        { 232, 370 }, 
        { 266, 332 }, 
        { 134, 374 }, 
        { 196, 383 }, 
        { 258, 372 }, 
        { 216, 356 }, 
        { 174, 357 }, 
        { 241, 314 }, 
        { 170, 379 }, 
        { 237, 363 }, 
        { 207, 353 }, 
        { 142, 364 }, 
        { 174, 339 }, 
        { 264, 344 }, 
        { 130, 361 }, 
        { 158, 383 }, 
        { 222, 381 }, 
        { 249, 352 }, 
        { 211, 341 }, 
        { 186, 358 }, 
        { 116, 372 }, 
        { 159, 377 }, 
        { 188, 364 }, 
        { 232, 373 }, 
        { 274, 358 }, 
        { 241, 324 }, 
        { 161, 375 }, 
        { 136, 355 }, 
        { 183, 348 }, 
        { 214, 363 }, 
        { 254, 346 }, 
        { 229, 378 } 
      };
    } else if (screenSizeIndex == 2) {
      pointCoords = new int[][] { 
        { 269, 385 }, 
        { 209, 423 }, 
        { 278, 462 }, 
        { 327, 451 }, 
        { 402, 415 }, 
        { 374, 379 }, 
        { 295, 489 }, 
        { 177, 451 }, 
        { 250, 442 }, 
        { 317, 406 }, 
        { 348, 481 }, 
        { 400, 423 }, 
        { 202, 486 }, 
        { 294, 500 }, 
        { 387, 483 }, 
        { 324, 459 }, 
        { 262, 461 }, 
        { 361, 396 }, 
        { 256, 494 }, 
        { 356, 470 }, 
        { 311, 454 }, 
        { 214, 442 }, 
        { 261, 434 }, 
        { 396, 441 }, 
        { 195, 466 }, 
        { 238, 499 }, 
        { 333, 496 }, 
        { 373, 454 }, 
        { 317, 436 }, 
        { 280, 462 }, 
        { 174, 483 }, 
        { 239, 491 }, 
        { 283, 471 }, 
        { 348, 485 }, 
        { 412, 462 }, 
        { 362, 411 }, 
        { 241, 487 }, 
        { 205, 458 }, 
        { 275, 447 }, 
        { 322, 470 }, 
        { 381, 445 }, 
        { 344, 493 } 
      };
    }

    // Most smaller-layout values are scaled copies of index 0. For example, leftX 260 becomes 104
    // at 0.4 and 156 at 0.6.
    if (screenSizeIndex == 0) {
      leftX = 260;
      middleX = 400;
      frameCounter2 = 540;
      topY = 150;
      bottomY = screenHeight - 100;
      centerY2 = 352;
      hudY = 408;
      hudX = 384;
      levelIndex = 448;
      gridY = 320;
      animTick = 320;
      cellPadX = 72;
      cellPadY = 40;
      coins = 50;
      buttonWidth = 110;
      buttonHeight = 30;
      itemCount = 150;
      frameCount2 = 100;
      frameIndex = 30;
      cameraX = 50;
      cameraY = 200;
      cellWidth = 80;
      cellHeight = 60;
      cellGap = 25;
      centerX = 90;
      centerY = 40;
      boardHeight = 300;
    } else if (screenSizeIndex == 1) {
      leftX = 104;
      middleX = 160;
      frameCounter2 = 216;
      topY = 60;
      bottomY = screenHeight - 40;
      centerY2 = 140;
      hudY = 163;
      hudX = 153;
      levelIndex = 179;
      gridY = 128;
      animTick = 128;
      cellPadX = 28;
      cellPadY = 16;
      coins = 20;
      buttonWidth = 44;
      buttonHeight = 12;
      itemCount = 60;
      frameCount2 = 40;
      frameIndex = 12;
      cameraX = 20;
      cameraY = 80;
      cellWidth = 32;
      cellHeight = 24;
      cellGap = 10;
      centerX = 36;
      centerY = 16;
      boardHeight = 120;
    } else if (screenSizeIndex == 2) {
      leftX = 156;
      middleX = 240;
      frameCounter2 = 324;
      topY = 90;
      bottomY = screenHeight - 60;
      centerY2 = 211;
      hudY = 244;
      hudX = 230;
      levelIndex = 268;
      gridY = 192;
      animTick = 192;
      cellPadX = 43;
      cellPadY = 24;
      coins = 30;
      buttonWidth = 66;
      buttonHeight = 18;
      itemCount = 90;
      frameCount2 = 60;
      frameIndex = 18;
      cameraX = 30;
      cameraY = 120;
      cellWidth = 48;
      cellHeight = 36;
      cellGap = 15;
      centerX = 54;
      centerY = 24;
      boardHeight = 180;
    }

    if (screenSizeIndex == 0) {
      barWidth = 85;
      bottleHeight = 85;
      bottleDepth = 85;
      barHeight = 240;
      barLeft = 584;
      goldBase = 584;
      expBase = 584;
      barTop = 285;
      bannerY = 20;
      frameTimer = 60;
      cycle = 36;
      fontSize = 2;
      frameCounter = -1;
      dialogDelay = 98;
      maxHp = 178;
      statRange = 360;
      iconY = 115;
      iconX = 102;
      iconBoxWidth = 91;
      iconGap = 15;
      iconBorder = 5;
      offsetLeft = -50;
      offsetTop = 20;
      offsetNegativeX = -80;
      offsetNegativeY = -30;
      offsetPositiveY = 30;
      offsetSmall = 10;
      panelSizeA = 100;
      panelSizeB = 100;
      panelBottomY = screenHeight - 100;
      labelX = 140;
      bannerX = 155;
      bannerY2 = 98;
      bannerSpeed = 50;
    } else if (screenSizeIndex == 1) {
      barWidth = 34;
      bottleHeight = 34;
      bottleDepth = 34;
      barHeight = 96;
      barLeft = 233;
      goldBase = 233;
      expBase = 233;
      barTop = 114;
      bannerY = 8;
      frameTimer = 24;
      cycle = 14;
      fontSize = 1;
      frameCounter = 0;
      dialogDelay = 39;
      maxHp = 71;
      statRange = 192;
      iconY = 46;
      iconX = 40;
      iconBoxWidth = 36;
      iconGap = 6;
      iconBorder = 2;
      offsetLeft = -20;
      offsetTop = 8;
      offsetNegativeX = -32;
      offsetNegativeY = -12;
      offsetPositiveY = 12;
      offsetSmall = 4;
      panelSizeA = 40;
      panelSizeB = 100;
      panelBottomY = screenHeight - 40;
      labelX = 56;
      bannerX = 62;
      bannerY2 = 39;
      bannerSpeed = 20;
    } else if (screenSizeIndex == 2) {
      barWidth = 50;
      bottleHeight = 50;
      bottleDepth = 50;
      barHeight = 144;
      barLeft = 350;
      goldBase = 350;
      expBase = 350;
      barTop = 171;
      bannerY = 12;
      frameTimer = 36;
      cycle = 22;
      fontSize = 0;
      frameCounter = 0;
      dialogDelay = 58;
      maxHp = 106;
      statRange = 247;
      iconY = 69;
      iconX = 61;
      iconBoxWidth = 54;
      iconGap = 9;
      iconBorder = 3;
      offsetLeft = -30;
      offsetTop = 12;
      offsetNegativeX = -48;
      offsetNegativeY = -18;
      offsetPositiveY = 18;
      offsetSmall = 6;
      panelSizeA = 60;
      panelSizeB = 60;
      panelBottomY = screenHeight - 60;
      labelX = 86;
      bannerX = 93;
      bannerY2 = 59;
      bannerSpeed = 30;
    }

  }

  /**
   * Heights of 800 and up pick index 0, 480 to 799 pick index 2, and anything lower picks index 1.
   */
  public static void setScreenSize(int height) {
    if (height >= 800) {
      screenSizeIndex = 0;
    } else if (height < 800 && height >= 480) {
      screenSizeIndex = 2;
    } else {
      screenSizeIndex = 1;
    }

    // The logical size is landscape: index 0 is 800x480, index 1 is 320x240, index 2 is 480x320.
    switch (screenSizeIndex) {
      case 0:
        Settings.screenWidth = 800;
        Settings.screenHeight = 480;
        break;
      case 1:
        Settings.screenWidth = 320;
        Settings.screenHeight = 240;
        break;
      case 2:
        Settings.screenWidth = 480;
        Settings.screenHeight = 320;
    }

    // Must run after screenSizeIndex is set, since every layout table is chosen by it.
    loadLayout();
  }

  private static void setStateValue(int index, byte value) {
    screenMode[index] = value;
  }

  private static void updateLayer(int layerIndex, int elapsed, int value) {
    // The clip is saved before the cell effects run, and graphics must already be set.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();

    // Every cell of the layer is visited; the clip is restored only if at least one reports a
    // change.
    boolean modified = false;
    for (int i = 0; i < cellData[layerIndex].length; i++) {
      boolean result = applyCellEffect(layerIndex, i, elapsed, value, false);
      modified |= result;
    }

    if (modified) {
      restoreClip(graphics, clipX, clipY, clipW, clipH);
    }

  }

  private static void requestSprite(int spriteIndex, int palette, int mode,
                                    int initValue) {
    // the debug messages below are built but never printed
    if (mode == 0) {
      StringBuffer sb = new StringBuffer();
      sb.append("Requesting load of sprite : ").append(spriteIndex);
      boolean flag = false;
      // True when the request holds a palette bit the current mask lacks. For example, current
      // 0b0011 and request 0b0101 gives bit 2 as new.
      if ((~(buildItemMask(spriteIndex)) & palette) != 0) {
        flag = true;
      }

      boolean flag2 = false;
      // Same test for load flags, with the three mode bits masked off before comparing.
      if ((~(spriteFlags[spriteIndex] & ~7) & initValue) != 0) {
        flag2 = true;
      }

      if (flag) {
        new StringBuffer().append("old pal : ").append(buildItemMask(spriteIndex));
        new StringBuffer().append("request pal : ").append(palette);
      }

      if (flag2) {
        new StringBuffer().append("old load flags : ").append(spriteFlags[spriteIndex] & ~7);
        new StringBuffer().append("request load flags : ").append(initValue);
      }

      // A loaded sprite is kept unless the request adds new palette or load-flag bits.
      if (sprites[spriteIndex] != null && !flag && !flag2) {
        return;
      }
    } else if (mode == 1) {
      // Bit 0 marks a pending mode-0 request; a mode-1 request drops it before anything is
      // recorded.
      if ((spriteFlags[spriteIndex] & 1) != 0) {
        spriteFlags[spriteIndex] = 0;
      }

      // With nothing loaded there is nothing to act on, so no request is recorded.
      if (sprites[spriteIndex] == null) {
        return;
      }
    }

    // Low three bits hold the mode bit and higher bits hold the load flags, so initValue should
    // leave bits 0 to 2 clear. For example, mode 1 with initValue 8 stores 2 | 8 = 10.
    spriteFlags[spriteIndex] = (byte) (1 << mode | initValue);
    shortTable[spriteIndex] = (short) palette;

    StringBuffer sb = new StringBuffer();
    sb.append("Request action: ").append(mode).append(" : for sprite : ")
        .append(spriteIndex);
  }

  private static void drawUnitInfo(int index, int tile, int id1, int id2, int id3) {
    // All three entries are cleared first, so text from an earlier unit does not stay when fewer
    // values are shown.
    setStringEntry(7, id1, "");
    setStringEntry(7, id2, "");
    setStringEntry(7, id3, "");
    setStringEntry(7, id1, new StringBuffer().append("").append(UpgradeTable.shapes[index][0]).toString());
    // The tile value encodes which of entries 1 to 3 are nonzero: 51, 52 and 53 for one alone, 54
    // for 1 and 2, 55 for 1 and 3, 56 for 2 and 3.
    if (UpgradeTable.shapes[index][1] != 0) {
      if (UpgradeTable.shapes[index][2] != 0) {
        if (UpgradeTable.shapes[index][3] == 0) {
          setTileValue(7, tile, 6, 54);
          setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
          setStringEntry(7, id3, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
        }
      } else if (UpgradeTable.shapes[index][3] != 0) {
        setTileValue(7, tile, 6, 55);
        setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
        setStringEntry(7, id3, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
      } else {
        setTileValue(7, tile, 6, 51);
        setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][1]).toString());
      }
    } else if (UpgradeTable.shapes[index][2] != 0) {
      if (UpgradeTable.shapes[index][3] != 0) {
        setTileValue(7, tile, 6, 56);
        setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
        setStringEntry(7, id3, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
      } else {
        setTileValue(7, tile, 6, 52);
        setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][2]).toString());
      }
    } else if (UpgradeTable.shapes[index][3] != 0) {
      setTileValue(7, tile, 6, 53);
      setStringEntry(7, id2, new StringBuffer().append("").append(UpgradeTable.shapes[index][3]).toString());
    }

  }

  private static void drawWithParams(int mode, int id, int width, int height, int[] params) {
    // Keeps the caller's array itself, so later changes to params are seen through boundsBuffer.
    boundsBuffer = params;
    enterLevel(mode, id, width, height, boundsBuffer, 2);
  }
}
