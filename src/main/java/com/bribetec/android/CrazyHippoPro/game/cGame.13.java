package com.bribetec.android.CrazyHippoPro.game;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

public final class cGame extends BaseCanvas implements Callback, Runnable {
   public static int[][] sideUnits;
   private static byte[] spriteFlags;
   public static int levelIndex;
   private static byte[] dataBufferA;
   private static byte[] flagsBuffer;
   static int frameCounter;
   private static byte[] bitmapData;
   public static int cameraX;
   public static boolean bonusMode;
   public static int centerY;
   private static String statusText;
   public static int hudY;
   static boolean destroyed;
   private static short[] paletteRequests;
   private static short[] probabilities;
   public static Sprite[] sprites;
   public static int[] sideIds;
   static int spawnXMin;
   static int spawnXMax;
   static int spawnYMin;
   static int spawnYMax;
   private static int[][] effectStates;
   private static int sliderValue;
   private static int frameCount3;
   private static int activeMask;
   private static Random random;
   private static int[][] actorStates;
   static int exitCode;
   static int frameDelta;
   private static int buttonState;
   private static InputStream dataStream;
   private static int bytesRead;
   private static byte[][] dataBlocks;
   private static long rangeValue;
   private static long codeValue;
   private static int inPos;
   private static int[] intScratch;
   private static int[] playerBestScores;
   private static int[] playerLastScores;
   private static int[] playerWins;
   private static int[] playerLosses;
   private static int[] levels;
   private static int[] playerCoins;
   private static int[] playerLevels;
   private static boolean[] playerReady;
   private static boolean[] playerAlive;
   private static boolean[] playerDone;
   public static int playerCount;
   public static int difficulty;
   public static int[][] frameTable;
   private static int[][][] cellGrid;
   public static int[][] gridTable;
   public static int cellPadX;
   public static int bonusCount;
   public static int[][] valueTable;
   public static GameGraphics graphics = null;
   static int screenWidth = Config.screenWidth;
   static int screenHeight = Config.screenHeight;
   private static int clearLimit = 25;
   public static Actor[] actors = null;
   public static Actor[] mainActors = null;
   private static boolean[] eventFlags;
   private static boolean[] completedFlags;
   private static short[][][] cellData;
   private static int[] levelOf;
   private static int flagCount;
   private static boolean[] flagStates;
   private static int[] menuStates;
   private static int[][] objectPositions;
   private static int spawnTimer;
   static int[] baseStats;
   private static int menuTimeout;
   private static int elapsedTicks;
   private static int delayMs;
   private static int menuSelectCounter;
   private static int[] killCounts;
   private static int countdown;
   private static int bonusTimer;
   private static int[] itemIds;
   private static int selectedItem2;
   private static int cellIndex;
   private static int[][] messages;
   private static String[] messageTexts;
   public static int difficulty2;
   private static int bestScore;
   private static int[] freeSlots;
   public static int menuIndex;
   public static boolean specialSpawned;
   public static boolean sceneReady;
   private static int offset;
   public static boolean[] achievements;
   private static int[] bonusCounts2;
   private static boolean[] itemTaken;
   private static int[][] laneSlots;
   public static boolean loaded;
   private static int eventCooldown;
   private static boolean noPendingEvents;
   public static boolean specialEvent;
   private static int[] levelCosts2;
   private static boolean dragging;
   private static int dragStartX;
   private static int dragStartY;
   private static boolean comboActive;
   private static int pendingAction2;
   private static boolean animating2;
   private static boolean effectsEnabled;
   private static int actorCount;
   private static int cellsPerRow;

   /**
    * The two buffers exist only when gcFlag is set, as in startGame.
    */
   protected final void releaseResources() {
      if(Config.gcFlag) {
         dataBufferA = null;
         flagsBuffer = null;
      }

      dataBlocks = null;
      if(Config.gcOnRelease) {
         System.gc();
      }

   }

   @Override
   public final void pause() {
      stopAll();
      enterState(4);
   }

   @Override
   protected final boolean CM_isSoundOpen() {
      return super.CM_isSoundOpen();
   }

   @Override
   protected final int GetMoneyPointers() {
      return super.GetMoneyPointers();
   }

   @Override
   protected final boolean SpendMoneyPointers(int amount) {
      return super.SpendMoneyPointers(amount);
   }

   @Override
   protected final boolean ShowMoneyAd() {
      return super.ShowMoneyAd();
   }

   @Override
   protected final boolean ShareGame() {
      return super.ShareGame();
   }

   @Override
   protected final boolean ScreenShot() {
      return super.ScreenShot();
   }

   @Override
   protected final boolean ExitGameTips() {
      return super.ExitGameTips();
   }

   @Override
   protected final boolean ZhiFuMoneyAd(int amount) {
      return super.ZhiFuMoneyAd(amount);
   }

   @Override
   protected final int GetSensorValue() {
      return super.GetSensorValue();
   }

   /**
    * A slot holding -1 is free, and the value goes into the first one. The loop repeats only
    * through continue, so every call ends in exactly one refresh.
    */
   static void pushValue(int lane, int value) {
      itemTaken[lane] = true;
      boolean full = true;
      int slot = 0;

      while(true) {
         if(slot < laneSlots[lane].length) {
            if(laneSlots[lane][slot] != -1) {
               ++slot;
               continue;
            }

            laneSlots[lane][slot] = value;
            full = false;
         }

         // no free slot: shift the last three values and put the new one in front
         if(full) {
            laneSlots[lane][2] = laneSlots[lane][1];
            laneSlots[lane][1] = laneSlots[lane][0];
            laneSlots[lane][0] = value;
         }

         refreshLanes();
         return;
      }
   }

   /**
    * info[0] is 0, 1 or 2. Column 8 of the frame row wins over column 9. Kind 1 leaves the other
    * three fields at 0.
    */
   private static int[] getSlotInfo(int slot) {
      int[] info = new int[]{0, 0, 0, 0};
      if(GameData.frameRows[itemIds[slot]][8] != 0) {
         info[0] = 0;
         info[1] = levelCosts2[slot];
      } else if(GameData.frameRows[itemIds[slot]][9] != 0) {
         info[0] = 1;
      } else {
         info[0] = 2;
         info[1] = GameData.frameRows[itemIds[slot]][5];
         info[2] = GameData.frameRows[itemIds[slot]][6];
         info[3] = GameData.frameRows[itemIds[slot]][7];
      }

      return info;
   }

   /**
    * Any code other than 0, 1 or 2 maps to 0.
    */
   public static int mapOpcode(int code) {
      int mapped = 0;
      switch(code) {
         case 0:
            mapped = 1;
            break;
         case 1:
            mapped = 3;
            break;
         case 2:
            mapped = 2;
      }

      return mapped;
   }

   private static void drawOverlay() {
      cacheFrame(2130706432);
      drawRegion(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * Drops entry 0 and shifts the rest left, filling the last slot with -1. The shown count is
    * decremented even if the array is empty.
    */
   private static void removeItem() {
      --bestScore;

      for(int slot = 0; slot < freeSlots.length; ++slot) {
         if(slot == freeSlots.length - 1) {
            freeSlots[slot] = -1;
         } else {
            freeSlots[slot] = freeSlots[slot + 1];
         }
      }

      setStringEntry(10, 17, "" + bestScore);
   }

   // range decoder: reads one bit with the adaptive probability at the given index
   private static int decodeBit(int index) {
      // Range decoder step. The probability is on an 11-bit scale (2048 means certain 0). A 0
      // shrinks the range to the bound and moves the probability 1/32 of the way toward 2048. A 1
      // keeps the upper part and moves it 1/32 toward 0. With p = 1024 a 0 gives 1056 and a 1
      // gives 992. Range and code are longs so 32-bit unsigned values never turn negative.
      long bound = (rangeValue >> 11) * probabilities[index];
      int bit;
      if(codeValue < bound) {
         rangeValue = bound;
         // Subtraction binds before the shift, so this adds (2048 - p) >> 5, not 2048 - (p >> 5).
         probabilities[index] += 2048 - probabilities[index] >> 5;
         bit = 0;
      } else {
         rangeValue -= bound;
         codeValue -= bound;
         probabilities[index] -= probabilities[index] >> 5;
         bit = 1;
      }

      // Once the range falls below 2^24, one more input byte is shifted in. bitmapData must hold
      // enough bytes past inPos for the whole stream.
      if(rangeValue < 16777216L) {
         codeValue = codeValue << 8 | (long)(bitmapData[inPos++] & 255);
         rangeValue <<= 8;
      }

      return bit;
   }

   private static void drawScene() {
      int index;
      // Objects are drawn from the last index to the first. Each layer is switched to mode 2 for
      // the update, then back to mode 3.
      for(index = flagCount - 1; index >= 0; --index) {
         if(flagStates[index]) {
            int layer = levelOf[index];
            setSpriteMode(layer, 2, 0);
            updateLayer(layer, objectPositions[index][0], objectPositions[index][1]);
            setSpriteMode(layer, 3, 0);
         }
      }

      if(dragging) {
         boolean showCursor = !comboActive;
         if(showCursor) {
            // The overlay goes down before the cursor so the cursor is drawn above it.
            drawOverlay();
            applyCellEffect(levelOf[dragStartX], dragStartY, 0, 0, false);
            Sprite cursor = sprites[3];
            short cellX = cellData[levelOf[dragStartX]][dragStartY][2];
            short cellY = cellData[levelOf[dragStartX]][dragStartY][3];
            // Wraps the cursor animation once spawnTimer reaches the frame count.
            if(spawnTimer >= cursor.getFrameCount(1)) {
               spawnTimer = 0;
            }

            // Within 50 pixels of the bottom, the anchor changes so the cursor stays on screen.
            int anchor = cellY < screenHeight - 50 ? 0 : 2;
            cursor.drawAnimFrame(graphics, 1, spawnTimer, cellX, cellY, anchor, 0, 0);
            ++spawnTimer;
         }
      }

      if(bonusMode) {
         if(bonusTimer != 255) {
            // The top byte is 255 - bonusTimer and the low 24 bits are all set. A timer of 55
            // gives 200 in the top byte. A timer of 255 would give 0 and is skipped.
            cacheFrame(255 - bonusTimer << 24 | 16777215);
            drawRegion(graphics, 0, 0, screenWidth, screenHeight);
         }
      }

      for(index = 0; index < 30; ++index) {
         // Field 2 is the frames left, and each draw uses one.
         if(messages[index][2] != 0) {
            int offsetX = 0;
            int offsetY = 0;
            // Field 6 is an icon frame, and -1 means none. With an icon, the text moves 16 right
            // and 5 up.
            if(messages[index][6] != -1) {
               sprites[frameCount3].drawFrame(graphics, messages[index][6], messages[index][0], messages[index][1], 0, 0, 0);
               offsetX = 16;
               offsetY = 5;
            }

            drawTextEffect(graphics, messageTexts[index], offsetX + messages[index][0], messages[index][1] - offsetY, 12, 12, 0, 0, 0, messages[index][4], 0, true);
            --messages[index][2];
            // move the message one pixel in its direction
            switch(messages[index][5]) {
               case 0:
                  --messages[index][1];
                  break;
               case 1:
                  ++messages[index][1];
                  break;
               case 2:
                  --messages[index][0];
                  break;
               case 3:
                  ++messages[index][0];
                  break;
               case 4:
                  --messages[index][1];
                  --messages[index][0];
                  break;
               case 5:
                  ++messages[index][1];
                  ++messages[index][0];
                  break;
               case 6:
                  ++messages[index][1];
                  --messages[index][0];
                  break;
               case 7:
                  --messages[index][1];
                  ++messages[index][0];
            }
         }
      }

      if(effectsEnabled) {
         for(index = 0; index < actorCount; ++index) {
            for(int cell = cellsPerRow - 1; cell >= 0; --cell) {
               if(cellGrid[index][cell][2] != 0) {
                  Sprite effectSprite = sprites[3];
                  // Integer division: a value of 104 gives frame 331, and anything from 0 to 51
                  // gives 329.
                  int frame = 329 + cellGrid[index][cell][2] / 52;
                  int x = cellGrid[index][cell][0];
                  int y = cellGrid[index][cell][1];
                  effectSprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   public static int getSpriteOffset(int level) {
      return StageData.counts[level][0] + StageData.counts[level][1] * splitLevelCounts(level, false)[0];
   }

   private static int getCostOffset(int level, int side) {
      int first = splitLevelCounts(0, true)[0];
      int second = splitLevelCounts(side, true)[0];
      // The sum is the stage 0 entry, plus the stage 1 entry unless side is 0, plus 30.
      return StageData.stages[0][first][2] + (side == 0 ? 0 : StageData.stages[1][second][2]) + 30;
   }

   /**
    * With one player the index is ignored and only buttonState is set. With several, player 0 also
    * mirrors into buttonState.
    */
   private static void setPlayerState(int player, int state) {
      if(Config.multiPlayer) {
         if(Config.players > 1) {
            levels[player] = state;
            if(player != 0) {
               return;
            }
         }

         buttonState = state;
      }

   }

   private static void fillPositions(int x, int y) {
      for(int actor = 0; actor < actorCount; ++actor) {
         actorStates[actor][0] = x;
         actorStates[actor][1] = y;
      }

   }

   /**
    * Decodes bitCount bits most significant first through a bit tree. value starts at 1 as a
    * sentinel and picks the probability at base + value, so indices base+1 to base+2^n-1 are used.
    * With 3 bits 1,0,1, value goes 1, 3, 6, 13, and 13 - 8 = 5.
    */
   private static int decodeBits(int base, int bitCount) {
      int value = 1;
      for(int remaining = bitCount; remaining > 0; --remaining) {
         value = decodeBit(value + base) + (value << 1);
      }

      return value - (1 << bitCount);
   }

   /**
    * Keeps the top 16 bits and copies bits 16-23 into both lower bytes. The input's own lower 16
    * bits are dropped: 0x12345678 gives 0x12343434.
    */
   static final int swapBytes(int value) {
      int high = value >> 16 & 255 & 255;
      int masked = value & -65536;
      return high | masked | high << 8;
   }

   private static void resetTimer() {
      elapsedTicks = 0;
      setMusicFlag(false);
      menuTimeout = 10000;
   }

   /**
    * Each shift step doubles the value. With a shift of 8, 3 becomes 768.
    */
   public static int toFixed(int value) {
      return value << Config.fixedShift;
   }

   /**
    * Same tree walk, but the bits are placed least significant first. Bits 1,0,1 give 5, and bits
    * 1,1,0 give 3.
    */
   private static int decodeBitTree(int base, int bitCount) {
      int node = 1;
      int result = 0;

      for(int bit = 0; bit < bitCount; ++bit) {
         int decoded = decodeBit(base + node);
         node = (node << 1) + decoded;
         result |= decoded << bit;
      }

      return result;
   }

   /**
    * Two choice bits pick a band: 0-7, 8-15 or 16-271. The low and middle bands have 8
    * probabilities per posState (posState << 3). The high band is shared.
    */
   private static int decodeLength(int base, int posState) {
      int length;
      if(decodeBit(base) == 0) {
         length = decodeBits(base + 2 + (posState << 3), 3);
      } else if(decodeBit(base + 1) == 0) {
         length = 8 + decodeBits(base + 2 + 128 + (posState << 3), 3);
      } else {
         length = 16 + decodeBits(base + 2 + 256, 8);
      }

      return length;
   }

   private static void initBuffers() {
      delayMs = 3000;
      killCounts = new int[3];
      int[] dimensions = new int[]{10, 5};
      // This builds a 10 by 5 int array. The loop then sets sprite flags for rows 3 to 12.
      effectStates = (int[][])Array.newInstance(Integer.TYPE, dimensions);
      countdown = 0;

      for(int row = 0; row < effectStates.length; ++row) {
         setSpriteFlag(10, row + 3, false);
      }

      menuSelectCounter = 0;
      setTileValue(10, 2, 2, 0);
      setStringEntry(10, 17, "" + bestScore);
   }

   private static void setButtonStates() {
      // Up needs a value above 35, and down needs 6 or more.
      boolean upEnabled = sliderValue > 35;
      boolean downEnabled = sliderValue >= 6;
      setTileValue(4, 1, 6, 26);
      setTileValue(4, 1, 8, 26);
      setTileValue(4, 2, 6, 28);
      setTileValue(4, 2, 8, 28);
      setTileValue(4, 3, 6, 30);
      setTileValue(4, 3, 8, 30);
      setTileBit(4, 2, upEnabled);
      setTileBit(4, 3, downEnabled);
   }

   private static void updateEvents() {
      // New events are looked at only while the cooldown is 0. The first set flag from index 8 up
      // ends the scan.
      if(eventCooldown == 0) {
         noPendingEvents = true;
         for(int event = 8; event < eventFlags.length; ++event) {
            if(eventFlags[event]) {
               noPendingEvents = false;
               switch(event) {
                  case 8: {
                     eventCooldown = 1;
                     eventFlags[event] = false;
                     int type = -1;
                     for(int candidate = 0; candidate < 6; ++candidate) {
                        // The first unlocked type is taken. Each later unlocked type replaces it
                        // only if its random check passes.
                        if(achievements[candidate + 18] && (type == -1 || randomInRange(0, 10) >= 5)) {
                           type = candidate;
                        }
                     }

                     if(type != -1) {
                        specialSpawned = true;
                        Actor.spawn(type, sideIds[0], sideUnits[0][0], sideIds[1], sideUnits[1][0], true,
                              mainActors[0].screenX + randomInRange(spawnXMin, spawnXMax), randomInRange(spawnYMin, spawnYMax));
                     }

                     // The message shows even when no type was unlocked and nothing spawned.
                     showMessage(screenWidth >> 1, 100, "", 50, 0, 2, 0, 94);
                     break;
                  }
                  case 9:
                     eventCooldown = 1;
                     eventFlags[event] = false;
                     for(int count = 0; count < 3; ++count) {
                        Actor.spawn(randomInRange(0, 6), sideIds[0], sideUnits[0][0], sideIds[1], sideUnits[1][0], true,
                              mainActors[0].screenX + randomInRange(10, 100), randomInRange(100, Callback.FIELD_HEIGHT - 100));
                     }

                     showMessage(screenWidth >> 1, 100, "", 50, 0, 2, 0, 95);
                     break;
                  case 10:
                     eventCooldown = 1;
                     eventFlags[event] = false;
                     for(int actor = 0; actor < 5; ++actor) {
                        Actor.select(actor + 1);
                        Actor.spawnEffect(22, toPixel(actors[actor + 1].xFixed), toPixel(actors[actor + 1].yFixed), 1, 200, 24, true, 0, false);
                     }

                     showMessage(screenWidth >> 1, 100, "", 50, 0, 2, 0, 96);
                     break;
                  // This sets no cooldown, so a later flag can fire on the very next call.
                  case 11:
                     eventFlags[event] = false;
                     specialEvent = true;
                     break;
                  case 12:
                     // Until the main actor's stat 10 drops below half of baseStats[0] (with stat
                     // 12 at 0), flag 12 stays set. Every flag above it waits as well.
                     if(mainActors[0].stats[12] == 0 && mainActors[0].stats[10] < baseStats[0] >> 1) {
                        eventCooldown = 1;
                        eventFlags[event] = false;
                        for(int count = 0; count < mainActors[0].stats[14] >> 1; ++count) {
                           Actor.spawn(randomInRange(0, 6), sideIds[0], sideUnits[0][0], sideIds[1], sideUnits[1][0], true,
                                 mainActors[0].screenX + randomInRange(10, 100), randomInRange(100, Callback.FIELD_HEIGHT - 100));
                        }

                        showMessage(screenWidth >> 1, screenHeight >> 1, "", 50, 0, 2, 0, 98);
                     }
                     break;
                  default:
                     break;
               }
            }

            if(!noPendingEvents) {
               return;
            }
         }

         return;
      }

      // Events 8, 9, 10 and 12 set the cooldown to 1. It then grows by frameDelta each call and
      // goes back to 0 once past 1500.
      if((eventCooldown += frameDelta) > 1500) {
         eventCooldown = 0;
      }
   }

   /**
    * Flag bits: 1 asks for a load, 2 for an unload, and 4 holds the request open. 8, 16 and 32 are
    * load options. Returns true while an unload was handled or bit 4 is set.
    */
   private static boolean processSpriteRequest(int spriteId) {
      boolean sharedDefault = true;
      new StringBuffer().append("Executing request : ").append(spriteId);
      if((spriteFlags[spriteId] & 1) != 0) {
         new StringBuffer().append("Processing request to load sprite : ").append(spriteId);
         if(sprites[spriteId] == null) {
            new StringBuffer().append("Loading sprite : ").append(spriteId);
            boolean flag8 = (spriteFlags[spriteId] & 8) != 0;
            boolean flag16 = (spriteFlags[spriteId] & 0x10) != 0;
            boolean flag32 = (spriteFlags[spriteId] & 0x20) == 0 ? false : sharedDefault;
            sprites[spriteId] = loadSprite(spriteId, paletteRequests[spriteId], 0, 0, flag8, flag16, flag32);
            // Clears only the request bits and keeps the option bits for a later reload. If the
            // sprite is already present, the request bits stay untouched.
            spriteFlags[spriteId] &= ~7;
            return false;
         }
      } else {
         if((spriteFlags[spriteId] & 2) != 0) {
            new StringBuffer().append("Processing request to unload sprite : ").append(spriteId);
            // All 16 bits set means the whole sprite goes. Otherwise only the requested palettes
            // that are actually loaded are cleared, and the sprite stays.
            if((paletteRequests[spriteId] & 0xffff) == 65535) {
               new StringBuffer().append("Unloading sprite : ").append(spriteId);
               sprites[spriteId].release();
               sprites[spriteId] = null;
               spriteFlags[spriteId] = 0;
            } else {
               int loadedMask = loadedPaletteMask(spriteId);
               for(int palette = 0; palette < 16; ++palette) {
                  if((paletteRequests[spriteId] & loadedMask & 1 << palette) != 0) {
                     new StringBuffer().append("Unloading palette : ").append(palette).append(" of sprite : ")
                           .append(spriteId);
                     sprites[spriteId].setPalette(palette, -1);
                  }
               }

               spriteFlags[spriteId] &= ~2;
            }

            paletteRequests[spriteId] = 0;
            return true;
         }

         if((spriteFlags[spriteId] & 4) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the highest index in 0 to clearLimit-1 that is active, or -1. With gcFlag it looks
    * for a negative byte in dataBufferA; otherwise it looks for a set bit in activeMask.
    */
   private static int findActiveChannel() {
      int channel;
      if(Config.gcFlag) {
         channel = clearLimit;
         do {
            if(--channel < 0) {
               return -1;
            }
         } while(dataBufferA[channel] >= 0);
         return channel;
      }

      if(activeMask != 0) {
         channel = clearLimit;
         do {
            if(--channel < 0) {
               return -1;
            }
         } while((activeMask & 1 << channel) == 0);
         return channel;
      }

      return -1;
   }

   /**
    * This reads the same fields that setPlayerState writes. It is always false unless multiPlayer
    * is on.
    */
   public static final boolean isPlayerActive(int player) {
      return Config.multiPlayer ? Config.players > 1 ? levels[player] == 1 : buttonState == 1 : false;
   }

   /**
    * On an exception the result stays 0, and at end of stream read gives -1. bytesRead counts
    * every attempt either way.
    */
   private static int readByte() {
      int value = 0;
      try {
         value = dataStream.read();
      } catch(Exception ignored) {
      }

      bytesRead++;
      return value;
   }

   protected final void startGame() {
      // Runs only while exitCode is negative. Setting it to 0 before the thread starts keeps a
      // second call from starting another thread.
      if(exitCode < 0) {
         screenWidth = Config.screenWidth;
         screenHeight = Config.screenHeight;
         if(Config.gcFlag) {
            dataBufferA = new byte[clearLimit];
            flagsBuffer = new byte[clearLimit];
         }

         if(Config.multiPlayer) {
            if(Config.multiPlayer) {
               buttonState = 0;
               if(Config.players > 1) {
                  // Per-player arrays are allocated once. The levels are cleared on every start.
                  if(playerReady == null) {
                     playerBestScores = new int[Config.players];
                     playerLastScores = new int[Config.players];
                     playerWins = new int[Config.players];
                     playerLosses = new int[Config.players];
                     playerCoins = new int[Config.players];
                     playerLevels = new int[Config.players];
                     levels = new int[Config.players];
                     playerReady = new boolean[Config.players];
                     playerAlive = new boolean[Config.players];
                     playerDone = new boolean[Config.players];
                  }

                  for(int player = 0; player < Config.players; ++player) {
                     levels[player] = 0;
                  }
               }
            }
         }

         long now = System.currentTimeMillis();
         if(random == null) {
            random = new Random(now);
         } else {
            random.setSeed(now);
         }

         exitCode = 0;
         (new Thread(this)).start();
      }

   }

   private static void onMenuAction2(int action, int item) {
      switch(action) {
         case 0:
            menuStates[15] = 0;
            resetSlot(15);
            setPendingFlag(0, true);
            break;
         case 1:
            updateAnimations(17);
            animateScroll();
            break;
         case 4:
            if(!animating2) {
               switch(item) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                     cellIndex = item - 1;
                     selectedItem2 = cellIndex;
                     // A locked cell under difficulty2 2 needs bonus counts 1 to 3 each at least
                     // its unlock cost. cost[0] stays 0.
                     if(difficulty2 != 2 || completedFlags[cellIndex]) {
                        layoutSlots(cellIndex);
                        setPendingFlag(1, false);
                        applyStage(6, false);
                        break;
                     }

                     int[] cost = new int[4];
                     cost[1] = GameData.unlockCosts[cellIndex];
                     cost[2] = GameData.unlockCosts[cellIndex];
                     cost[3] = GameData.unlockCosts[cellIndex];
                     if(bonusCounts2[1] < cost[1] || bonusCounts2[2] < cost[2] || bonusCounts2[3] < cost[3]) {
                        setBoundsRect(-1, 337, Sounds.soundIds[0], 0);
                        break;
                     }

                     // Frame id is cellIndex * 4 + 71, so cell 2 gives 79.
                     drawWithParams(3, (cellIndex << 2) + 71, -1, 6, cost);
                     break;
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                  default:
                     break;
                  case 12:
                     refreshRows(3);
                     applyStage(0, false);
                     break;
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 18:
                     // Items 13 to 18 map to offsets 0 to 5.
                     offset = item - 13;
                     updateSpriteFlags(pendingAction2, false, true);
                     updateSpriteFlags(14, true, true);
                     setLevel(14);
               }
            }
            break;
         case 6:
            menuStates[15] = 3;
            frameCount3 = 3;

            for(int slot = 0; slot < 7; ++slot) {
               // A slot is enabled when slot * 6 <= currentScroll(). A scroll of 12 enables slots
               // 0, 1 and 2.
               setTileBit(17, slot + 1, slot * 6 < currentScroll() + 1);
               if(difficulty2 == 2 && !completedFlags[slot]) {
                  setTileValue(17, slot + 1, 6, (slot << 2) + 74);
                  setTileValue(17, slot + 1, 8, (slot << 2) + 74);
               }
            }
            break;
         case 7:
            menuStates[15] = 4;
      }

   }
}
