package com.bribetec.android.CrazyHippoPro.game;

import java.util.Hashtable;

public final class cGame extends BaseCanvas implements Callback, Runnable {

   public static int[][] cells;
   public static int gameStatus;
   private static byte[] configBytes;
   public static int[] headerRecord;
   public static int[] tableRecord;
   public static boolean bonusMode;
   private static String statusText;
   public static int menuState;
   private static int[] activeFrames;
   public static int[] eventRecord;
   private static int scrollX;
   private static int scrollTimer;
   private static int pendingStage;
   private static boolean stageRequested;
   private static boolean stageReady;
   private static int nextScreen;
   private static Hashtable intCache;
   static int frameDelta;
   private static int[] workBuffer;
   private static ResourceStore archive;
   public static int[][] levelData;
   public static int x;
   public static int y;
   public static Graphics graphics = null;
   static int screenWidth = Settings.screenWidth;
   static int screenHeight = Settings.screenHeight;
   static final boolean debugEnabled = Settings.mixerOn || Settings.stereoPan;
   static int dirtyMask = 0;
   public static Actor[] fxSprites = null;
   public static Actor[] players = null;
   private static int[] defaultFrames;
   private static short[][][] cellData;
   private static String[][] cachedLabels;
   private static int[] marqueeTime;
   private static int[] marqueeDelay;
   private static String[] marqueeText;
   private static int[] marqueeOffset;
   private static int[] marqueeWidth;
   private static int[] marqueeSpeed;
   private static int[] flagEvents;
   private static int flagCount;
   private static boolean[] flagStates;
   private static int[] flagTimers;
   private static Sprite currentView;
   private static Sprite fontDefault;
   private static int messageTime;
   private static int messageTimer;
   private static int popupX;
   private static int popupY;
   private static int popupKind;
   private static int popupType;
   private static int[] popupData;
   private static int popupResult;
   private static int[][] floatTexts;
   private static String[] floatLabels;
   public static int gameMode;
   public static int skinIndex;
   private static int currentScreen;
   private static int previousScreen;

private static void openPopup(int popupType, int popupX, int popupY, int popupKind, int[] popupData, int popupResult) {
  cGame.popupX = popupX;
  cGame.popupY = popupY;
  cGame.popupKind = popupKind;
  cGame.popupType = popupType;
  cGame.popupData = popupData;
  cGame.popupResult = popupResult;
  // The current screen is saved before it is hidden so it can be returned to after the popup.
  previousScreen = currentScreen;
  setFlag(currentScreen, false, true);
  setFlag(4, true, true);
  setLevel(4);
  // Popup kinds 0, 6, 7 and 11 pick their own stage; every other kind uses stage 2.
  switch(popupKind) {
  case 0:
    applyStage(8, true);
    break;
  case 6:
    applyStage(5, true);
    break;
  case 7:
    applyStage(4, true);
    break;
  case 11:
    applyStage(7, true);
    break;
  default:
    applyStage(2, true);
    break;
  }
}

private static void setStringEntry(int row, int col, String text) {
  cachedLabels[row][col] = text;
}

public static void addFloatingText(int i, int i0, String string, int i1, int i2, int i3, int i4, int i5) {
  int i6 = 0;
  // Thirty slots; a slot counts as free while its third field is 0, so text given i1 = 0 leaves
  // its slot reusable at once. When all slots are busy the text is dropped.
  while(i6 < 30) {
    if(floatTexts[i6][2] != 0) {
      // Shift down past an occupied slot that overlaps this position
      if(i >= floatTexts[i6][0] && i <= floatTexts[i6][0] + 40 && i0 >= floatTexts[i6][1] && i0 <= floatTexts[i6][1] + 10) {
        i0 += 10;
      }
      i6++;
      continue;
    }
    floatTexts[i6][0] = i;
    floatTexts[i6][1] = i0;
    floatTexts[i6][2] = i1;
    floatTexts[i6][3] = 0;
    floatTexts[i6][4] = i3;
    floatTexts[i6][5] = i4;
    floatTexts[i6][6] = i5;
    floatLabels[i6] = string;
    break;
  }
}

private static void setCellFlag(int i, int i0, boolean b) {
  cellData[i][i0][10] = (short) (b ? 1 : 0);
}

private static void enterScreen(int nextScreen, boolean b) {
  cGame.nextScreen = nextScreen;
  // Stage 14 is queued for later while stage 4 is set at once.
  pendingStage = 14;
  activeFrames = defaultFrames;
  refreshScreen();
  setStage(4);
}

private static void setFlag(int index, boolean show, boolean notify) {
  flagTimers[index] = 0;
  // Hiding with notify leaves the stored state unchanged and only posts event 7; showing always
  // stores true and posts the event twice when notify is set.
  if(show || !show && !notify) {
    flagStates[index] = show;
  }
  if(show) {
    postEvent(flagEvents[index], 0, 0);
  }
  if(notify) {
    int event = flagEvents[index];
    if(show) {
      postEvent(event, 6, 0);
    }
    else {
      postEvent(event, 7, 0);
    }
  }
}

private static void writeInt(int value, byte[] buffer, int offset) {
    // Big-endian order; 0x01020304 is stored as 01 02 03 04. The cast keeps only the low 8 bits,
    // so >> and >>> give the same byte.
    buffer[offset] = (byte) (value >> 24);
    buffer[offset + 1] =  (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
}

private static void setRgbColor(Graphics graphics, int red, int green, int blue) {
      // Each component must lie in 0 to 255; a larger green, such as 256, spills into the red
      // bits.
      graphics.setColor(red << 16 | green << 8 | blue);
}

static void drawShadedRect(Graphics graphics, int i, int i0, int i1, int i2, int i3) {
  // The top byte of i3 is the alpha for all four edges and the low 24 bits the color.
  int i4 = i3 >>> 24;
  i3 &= 0xFFFFFF;
  drawAlphaLine(graphics, i + 1, i0, i + i1, i0, i3, i4, i4);
  drawAlphaLine(graphics, i, i0, i, i0 + i2, i3, i4, i4);
  drawAlphaLine(graphics, i + i1, i0 + i2, i + i1, i0, i3, i4, i4);
  drawAlphaLine(graphics, i + i1 + 1, i0 + i2, i, i0 + i2, i3, i4, i4);
}


static final void drawRectOutline(Graphics graphics, int x, int y, int w, int h, int aw, int ah) {
   graphics.drawRoundRect(x, y, w, h, aw, ah);
}


public static void drawGradientStrip(Graphics graphics, int i, int i0, int i1, int i2, int i3,
                                       int i4, int i5) {
  int i6 = i3 >> 16 & 0xFF;
  int i7 = i3 >> 8 & 0xFF;
  int i8 = i3 & 0xFF;
  int i9 = (i4 >> 16 & 0xFF) - i6;
  int i10 = (i4 >> 8 & 0xFF) - i7;
  int i11 = (i4 & 0xFF) - i8;
  int i12 = i1 + i - 1;
  int i13 = i2 + i0 - 1;
  // i3, i4 and i14 are reused as red, green and blue accumulators in 16.16 fixed point so the
  // per-line step keeps its fraction.
  i3 = i6 << 16;
  i4 = i7 << 16;
  int i14 = i8 << 16;
  // i5 selects the direction: 4 right-to-left, 8 left-to-right, 16 bottom-up, 32 top-down
  if(i5 == 4) {
     int i18 = i12 - i;
     // Example: red from 0 to 255 across 256 columns gives a step of (255 << 16) / 255 = 65536,
     // one level per column.
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i12; i19 >= i; --i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i19, i0, i19, i13);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 8) {
     int i18 = i12 - i;
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i; i19 <= i12; ++i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i19, i0, i19, i13);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 16) {
     int i18 = i13 - i0;
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i13; i19 >= i0; --i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i, i19, i12, i19);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
  else if(i5 == 32) {
     int i18 = i13 - i0;
     int i15 = (i9 << 16) / i18;
     int i16 = (i10 << 16) / i18;
     int i17 = (i11 << 16) / i18;
     for(int i19 = i0; i19 <= i13; ++i19) {
       setRgbColor(graphics, i3 >> 16, i4 >> 16,
                   i14 >> 16);
       drawLine(graphics, i, i19, i12, i19);
       i3 += i15;
       i4 += i16;
       i14 += i17;
     }
  }
}

private static void drawImageSafe(Graphics graphics, Image image, int i, int i0, int i1, boolean b) {
  try {
    graphics.drawImage(image, i, i0, 20);
  }
  catch(Exception e) {}
}

private static void drawTextAligned(Graphics graphics, String string, int i, int i0, int i1, int i2,
                                      int i3, int i4) {
  int i5;
  // i3 places the text vertically in a box of height i2 (0 top, 1 middle, 2 bottom) and i4
  // horizontally in width i1; the two switch results are ORed into one anchor.
  switch(i3) {
  case 0:
    i5 = 16;
    break;
  case 1:
    i0 += i2 >> 1;
    i5 = 2;
    break;
  case 2:
    i0 += i2;
    i5 = 32;
    break;
  default:
    i0 = 0;
    i5 = 0;
    break;
  }
  int i6;
  switch(i4) {
  case 0:
    i6 = i;
    i5 |= 4;
    break;
  case 1:
    i6 = (i1 >> 1) + i;
    i5 |= 1;
    break;
  case 2:
    i6 = i + i1;
    i5 |= 8;
    break;
  default:
    i6 = 0;
    break;
  }
  // Scrolled text is centred vertically on i0 instead of using the anchor.
  int i7 = i0 - (currentView.getHeight() >> 1);
  currentView.measure(string, (String)null);
  // Text wider than its box scrolls inside one of ten marquee slots
  if(Sprite.measuredWidth > i1) {
    int i8 = -1;
    for(int i9 = 0; i9 < 10; ++i9) {
      if(marqueeText[i9] != null && string.equals(marqueeText[i9])) {
        i8 = i9;
        break;
      }
    }
    // A string already in a slot keeps its offset; a new one starts at offset 0, and when all ten
    // slots are taken it is not drawn this frame.
    if(i8 == -1) {
      int i9 = -1;
      for(int i10 = 0; i10 < 10; ++i10) {
        if(marqueeText[i10] == null) {
          i9 = i10;
          break;
        }
      }
      if(i9 != -1) {
        marqueeTime[i9] = 0;
        marqueeDelay[i9] = 0;
        marqueeText[i9] = string;
        marqueeOffset[i9] = 0;
        marqueeWidth[i9] = i1;
        marqueeSpeed[i9] = 20;
        marqueeTime[i9] += frameDelta;
        setClip(cGame.graphics, i, 0, i1, screenHeight);
        currentView.drawString(graphics, string, i, i7, 0);
        setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
      }
      return;
    }
    marqueeTime[i8] += frameDelta;
    setClip(cGame.graphics, i, 0, i1, screenHeight);
    currentView.drawString(graphics, string, i - marqueeOffset[i8], i7, 0);
    setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
    return;
  }
  // Draws statusText, not string, so a caller must set statusText first as drawTextEffect does.
  currentView.drawString(graphics, statusText, i6, i0, i5);
}

private static void drawTextEffect(Graphics graphics, String string, int i, int i0, int i1, int i2,
                                     int i3, int i4, int i5, int i6, int i7, boolean b) {
  if(string != null) {
    int i8 = 0;
    int i9;
    switch(i3) {
    case 0:
      i8 = 16;
      i9 = i0;
      break;
    case 1:
      i8 = 2;
      i9 = (i2 >> 1) + i0;
      break;
    case 2:
      i8 = 32;
      i9 = i0 + i2;
      break;
    default:
      i9 = 0;
      break;
    }
    int i10;
    switch(i4) {
    case 0:
      i10 = i;
      i8 |= 4;
      break;
    case 1:
      i10 = (i1 >> 1) + i;
      i8 |= 1;
      break;
    case 2:
      i10 = i + i1;
      i8 |= 8;
      break;
    default:
      i10 = 0;
      break;
    }
    statusText = string;
    switchView(i5);
    int i11 = currentView.getPalette();
    if(i6 >= 0) currentView.setPalette(i6);
    if(i7 == 2) {
      int[] i12 = computeTextBounds(i1, i2);
      short[] i13 = currentView.wrapText(statusText, i1, true);
      if(b) {
        currentView.setPalette(1);
        currentView.drawWrapped(graphics, statusText, i13, i10, i9 - 1, 0, -1, i8, -1, false);
        currentView.setPalette(i6);
      }

      currentView.drawWrapped(graphics, statusText, i13, i10, i9, 0, -1, i8, -1, false);
      for(int i14 = 0; i14 < i12.length; i14 += 3) {
        if(i12[i14 + 2] != -1) {
          currentView.advance(currentView.charWidth(65));
        }
      }
    }
    else if(i7 == 3) {
      if(b) {
        currentView.setPalette(1);
        drawTextAligned(graphics, statusText, i - 1, i0, i1, i2, i3, i4);
        currentView.setPalette(i6);
      }

      drawTextAligned(graphics, statusText, i, i0, i1, i2, i3, i4);
    }
    else if(i7 == 4) {
      // Vertically scrolling text that wraps around once it has passed
      short[] i13 = currentView.wrapText(statusText, i1, true);
      // i13[0] is taken as the line count; with 10 pixel lines, 2 pixel spacing, 4 lines and a 40
      // pixel box the loop length is 48 + 20 = 68.
      int i14 = (currentView.getLineHeight() + currentView.getLineSpacing()) * i13[0] + (i2 >> 1);
      setClip(cGame.graphics, i, i0, i1, i2);
      if(b) {
        currentView.setPalette(1);
        currentView.drawWrapped(graphics, statusText, i13, i10 - 1, i9 - scrollX, 0, -1, i8, -1, false);
        currentView.setPalette(i6);
      }

      currentView.drawWrapped(graphics, statusText, i13, i10, i9 - scrollX, 0, -1, i8, -1, false);
      // A second copy is drawn one loop length lower so the text wraps without a gap.
      if(scrollX < i14 && scrollX + i2 >= i14) {
        if(b) {
          currentView.setPalette(1);
          currentView.drawWrapped(graphics, statusText, i13, i10 - 1, i9 + i14 - scrollX, 0, -1, i8, -1, false);
          currentView.setPalette(i6);
        }

        currentView.drawWrapped(graphics, statusText, i13, i10, i9 + i14 - scrollX, 0, -1, i8, -1, false);
      }

      if(scrollX + 3 >= i14) {
        scrollX = 0;
        scrollTimer = 0;
      }

      // The text holds still for 46 calls after each reset, then moves 3 pixels per call.
      if(scrollTimer > 45) {
        scrollX += 3;
      }
      else {
        ++scrollTimer;
      }

      setClip(cGame.graphics, 0, 0, screenWidth, screenHeight);
    }
    else {
      computeTextBounds(i1, i2);
      if(b) {
        // The outline comes from four diagonal copies in palette 0 under the main text.
        currentView.setPalette(0);
        currentView.drawString(graphics, statusText, i10 - 1, i9 + 1, i8);
        currentView.drawString(graphics, statusText, i10 + 1, i9 + 1, i8);
        currentView.drawString(graphics, statusText, i10 - 1, i9 - 1, i8);
        currentView.drawString(graphics, statusText, i10 + 1, i9 - 1, i8);
        currentView.setPalette(i6);
      }

      currentView.drawString(graphics, statusText, i10, i9, i8);
    }

    // The palette and font are restored, so a view chosen through i5 lasts for this call only.
    currentView.setPalette(i11);
    currentView = fontDefault;
  }

}


static final void drawIndexedImage(Graphics graphics, int[] ia, int i, int i0, int i1, int i2, int i3,
                                     int i4, boolean b, boolean b0, int i5, int i6, boolean b1) {
  int i7;
  int i8;
  int[] i9;
  if(i5 != 0) {
    if((i5 & 4) != 0) {
      i8 = i4;
      i7 = i3;
    }
    else {
      i8 = i0;
      i7 = 0;
      i0 = i4;
      i4 = i3;
    }
    i9 = Sprite.transformRGB(ia, i4, i0, i5, (int[])null);
    if((i5 & 4) == 0) i7 = i0;
  }
  else {
    i7 = i4;
    i4 = i3;
    i8 = i0;
    i9 = ia;
  }

  graphics.drawRGB(i9, i, i8, i1, i2, i4, i7, b);
}


public static final void drawPixels(Image image, int[] ia, int i, int i0, int i1, int i2, int i3, int i4) {
  image.getRGB(ia, i, i0, i1, i2, i3, i4);
}

private static void showMessage(String string) {
   messageTimer = 0;
   // The message stays up for 3000 in the units that messageTimer counts.
   messageTime = 3000;
   setMusicFlag(true);
   setStringEntry(18, 1, string);
}

private static void drawSprite(String string, int i, int i0, int i1, int i2) {
  Graphics graphics = cGame.graphics;
  if(string == null) return;
  short[] i7 = cellData[i][i0];
  drawTextEffect(graphics, string, i7[2] + i1, i7[3] + i2, i7[5], i7[6], i7[10], i7[9], i7[7], i7[8], i7[12], i7[19] == 1);
}

private static void playSoundData(String string, byte[] ba, int i, int i0, byte[] ba0) {
  try {
    loadFontFile(string);
    if(archive.getNumRecords() > 0)
      archive.setRecord(1, ba, i, i0);
    else
      archive.addRecord(ba, i, i0);
  }
  catch(SoundException e) {}

  closeResource();
}

private static void clearFlags(boolean flag) {
     for (int i = 0; i < flagCount; i++) {
        flagStates[i] = false;
     }
}

private static void putIntCache(boolean i, int k, int v) {
   Integer key = new Integer(k);
   Hashtable cache = intCache;
   if ((Integer) (cache.get(key)) != null) {
      cache.remove(key);
   }
   cache.put(key, new Integer(v));
}

private static void parseRecords(byte[] data) {
  int pos = 0;
  while(pos < data.length) {
    // Each record is a list of shorts; the fifth one holds the payload length
    int length = readShort(data, pos + 8) + 5;
    // Example: a length short of 3 gives 3 + 5 = 8 shorts, so pos moves 16 bytes; the loop expects
    // data to end on a whole record.
    int[] rec = new int[length];
    for(int k = 0; k < length; k++) {
      rec[k] = readShort(data, pos);
      pos += 2;
    }
    switch(rec[0]) {
    case 1000:
      headerRecord = rec;
      continue;
    case 1001:
      continue;
    case 1002:
      if(rec[5] == 5) {
        // A record of kind 5 fills two effect slots, 0 and 6, with separate actors.
        fxSprites[0] = Actor.create(rec);
        fxSprites[6] = Actor.create(rec);
        continue;
      }
      if(rec[5] == 14) {
        // Works on a copy so rec keeps the stored values; skinIndex 8 gives copy[5] = 8 / 6 + 15 =
        // 16 and copy[6] = 8 % 6 = 2, while bonus mode always uses 21 and 5.
        int[] copy = new int[rec.length];
        System.arraycopy(rec, 0, copy, 0, rec.length);
        if(bonusMode) {
          copy[5] = 21;
          copy[6] = 5;
        }
        else {
          copy[5] = skinIndex / 6 + 15;
          copy[6] = skinIndex % 6;
        }
        Actor.create(copy);
        continue;
      }
      if(rec[5] == 4) {
        Actor.create(rec);
        continue;
      }
      Actor.create(rec);
      continue;
    case 1003:
      // Player slot 2 is only filled in game mode 1; the break leaves the switch and the loop goes
      // on as with continue.
      if(rec[12] == 2) {
        if(gameMode == 1) {
          players[rec[12]] = Actor.create(rec);
        }
        break;
      }
      players[rec[12]] = Actor.create(rec);
      continue;
    case 1004:
      fxSprites[rec[15]] = Actor.create(rec);
      continue;
    case 1005:
      tableRecord = rec;
      continue;
    case 1006:
      Actor.create(rec);
      continue;
    case 1007:
      eventRecord = rec;
      continue;
    default:
      Actor.create(rec);
      break;
    }
  }
}

private static boolean applyPendingStage() {
  boolean applied;
  // Both flags are needed; only the request is cleared, so readiness carries over to the next
  // request.
  if(stageRequested && stageReady) {
    setStage(pendingStage);
    stageRequested = false;
    pendingStage = -1;
    applied = true;
  }
  else {
    applied = false;
  }
  return applied;
}

static final boolean isDirty(int bit) {
  // bit must lie in 0 to 31; Java uses only the low five bits of the shift count.
  return (dirtyMask & 1 << bit) != 0;
}

private static boolean inRect(int px, int py, int left, int top, int right, int bottom) {
  // All four edges count as inside.
  return px >= left && px <= right && py >= top && py <= bottom;
}

}
