package com.bribetec.android.CrazyHippoPro.game;
import java.util.Hashtable;

public final class cGame extends BaseCanvas
        implements Callback, Runnable {

    static final boolean DEBUG = Settings.mixerOn || Settings.stereoPan;

    // ===== Viewport / core render flags =====
    static boolean pixelsDirty;

    public static Sprite[] sprites;

    static public Graphics graphics = null;

    // --- Animation / loop state ---
    public static int cameraY;

    static boolean destroyed;

    static int screenWidth = Settings.screenWidth;
    static int screenHeight = Settings.screenHeight;
    private static int clearLimit = 25;
    static int drawWidth, drawHeight;
    static int origWidth;
    static int origHeight;
    private static int[] intScratch;

    private static String statusText;
    private static int currentLevel2;

    // ===== Stage-to-level mapping =====
    private static int[] levelOf;

    // ===== Core arrays =====
    private static boolean[] completedFlags;
    private static Sprite currentView;

    private static short[][][] cellData;
    private static String[][] cachedLabels;
    private static int[][] objectPositions;
    private static int cellIndex;
    public static int difficulty2;
    private static int comboKey;

    public static int gameState;
    public static int gameSubState;
    public static int[] gameValues;

    // ===== Key state =====
    private static byte[] keysPressed;
    private static byte[] keysReleased;
    private static int pressedKey;
    private static int releasedKey;
    private static int heldKey;
    private static int lastKey;
    private static int keyRepeat;
    private static int keyHoldTime;

    // ===== Resource data =====
    private static byte[] resourceBytes;
    private static ResourceStream archive;
    private static short[] shortValues;
    private static short[] entryOffsets;
    private static int entryIndex;
    private static int[] entryValues;

    /**
     * Draws one cell by the type code in cd[0]. Only type 107 returns true; every other path,
     * drawn or not, returns false.
     */
    private static boolean applyCellEffect(int levelIndex, int cellIndex, int originX, int originY, boolean nested) {
        short[] cd = cellData[levelIndex][cellIndex];
        switch (cd[0]) {
            case 101:
                if (cd[10] != 0) {
                    drawTileSprite(graphics, levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 103:
                drawTileTint(graphics, levelIndex, cellIndex, originX, originY);
                return false;
            case 104:
                if (cd[14] != 0) {
                    drawTileTint(graphics, levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 102:
                if (cachedLabels[levelIndex][cellIndex] != null && cd[18] != 0) {
                    drawSprite(cachedLabels[levelIndex][cellIndex], levelIndex, cellIndex, originX, originY);
                    return false;
                }
                break;
            case 105:
                if (cd[7] != 0) {
                    // gradient fill: 9..12 are the ARGB of the first colour, 13..16 of the second,
                    // 8 selects the direction of the gradient
                    int sx = cd[2] + originX;
                    int sy = cd[3] + originY;
                    short w = cd[5];
                    short h = cd[6];
                    int a1 = cd[9] & 255;
                    int r1 = cd[10] & 255;
                    int g1 = cd[11] & 255;
                    int b1 = cd[12] & 255;
                    int a2 = cd[13] & 255;
                    int r2 = cd[14] & 255;
                    int g2 = cd[15] & 255;
                    int b2 = cd[16] & 255;
                    int color1 = (a1 << 24) | (r1 << 16) | (g1 << 8) | b1;
                    int color2 = (a2 << 24) | (r2 << 16) | (g2 << 8) | b2;
                    int dir;
                    switch (cd[8]) {
                        case 0:
                            dir = 16;
                            break;
                        case 1:
                            dir = 32;
                            break;
                        case 2:
                            dir = 4;
                            break;
                        case 3:
                            dir = 8;
                            break;
                        default:
                            dir = 16;
                            break;
                    }

                    // fully opaque colours are filled directly, otherwise the gradient is built in a pixel buffer
                    if (a1 == 255 && a2 == 255) {
                        drawGradientStrip(graphics, sx, sy, w, h, color1, color2, dir);
                    } else {
                        int span;
                        int steps;
                        // For 16 and 32 the colour changes row by row down the height and the
                        // buffer is rowSize wide, tiled across the width. For 4 and 8 it changes
                        // column by column across the width and is tiled down the height.
                        if (dir != 16 && dir != 32) {
                            span = h;
                            steps = w;
                        } else {
                            span = w;
                            steps = h;
                        }
                        int endColor;
                        // For 8 and 32 the colours are swapped, so the gradient runs from the
                        // first colour to the second; for 4 and 16 it runs from the second to the
                        // first.
                        if (dir != 4 && dir != 16) {
                            endColor = color2;
                            color2 = color1;
                        } else {
                            endColor = color1;
                        }
                        // color2 now holds the start colour and advances along the gradient

                        int[] tempArray = Sprite.allocBuffer(null);
                        int rowSize;
                        // The buffer holds steps lines of rowSize pixels, so rowSize is capped to
                        // fit it. If the buffer held 4096 ints and steps were 64, rowSize would be
                        // at most 64, and a span of 200 would be drawn in chunks of 64, 64, 64 and
                        // 8.
                        if (span < tempArray.length / steps) {
                            rowSize = span;
                        } else {
                            rowSize = tempArray.length / steps;
                        }

                        // Alpha is read with >>> so an opaque 0xFF byte is not sign-extended into
                        // a negative start value.
                        int c1a = (color2 >>> 24);
                        int c1r = (color2 >> 16) & 0xFF;
                        int c1g = (color2 >> 8) & 0xFF;
                        int c1b = (color2 & 0xFF);

                        // a forward iterating fixed point linear interpolation.
                        int c2r = (endColor >> 16) & 0xFF;
                        int c2g = (endColor >> 8) & 0xFF;
                        int c2b = (endColor & 0xFF);

                        // One step is dropped so the deltas split the range into steps-1 intervals
                        // and the last written row lands exactly on the end colour. For 5 steps
                        // from red 0 to 200 the delta is (200 << 16) / 4, giving rows 0, 50, 100,
                        // 150, 200.
                        steps--;
                        int deltaA = (((endColor >>> 24) - c1a) << 16) / steps;
                        int deltaR = ((c2r - c1r) << 16) / steps;
                        int deltaG = ((c2g - c1g) << 16) / steps;
                        int deltaB = ((c2b - c1b) << 16) / steps;

                        int fixedA = (c1a << 16);
                        int fixedR = (c1r << 16);
                        int fixedG = (c1g << 16);
                        int fixedB = (c1b << 16);

                        int step2;
                        short step1;
                        if (dir != 4 && dir != 8) {
                            step1 = 1;
                            step2 = 0;
                        } else {
                            // After a column of rowSize pixels written with stride w, the position
                            // has moved w*rowSize ahead; this takes it back to the top row, one
                            // column right. With w 3 and rowSize 2, column 0 writes 0 and 3, ends
                            // at 6, and 6 - 6 + 1 = 1 starts column 1.
                            step2 = -(w * rowSize) + 1;
                            step1 = w;
                        }
                        int gradientpos = 0;

                        // The colour for line i is written before it is advanced, so the first
                        // line gets the start colour exactly; the value computed after the last
                        // line is never used.
                        for (int i = 0; i < steps + 1; i++) {
                            for (int j = rowSize - 1; j >= 0; j--) {
                                tempArray[gradientpos] = color2;
                                gradientpos += step1;
                            }
                            fixedA += deltaA;
                            fixedR += deltaR;
                            fixedG += deltaG;
                            fixedB += deltaB;
                            gradientpos += step2;

                            // Quantize to 8-bit here
                            int a_8bit = (fixedA << 8) & 0xFF000000;
                            int r_8bit = fixedR & 0x00FF0000;
                            int g_8bit = (fixedG >> 8) & 0x0000FF00;
                            int b_8bit = (fixedB >> 16) & 0x000000FF;

                            color2 = a_8bit | r_8bit | g_8bit | b_8bit;
                        }

                        if (dir == 4 || dir == 8) {
                            while (span > 0) {
                                drawIndexedImage(graphics, tempArray, 0, w, sx, sy,
                                        w, rowSize < span ? rowSize : span,
                                        true, true, 0, -1, true);
                                span -= rowSize;
                                sy += rowSize;
                            }
                        } else if (dir == 16 || dir == 32) {
                            while (span > 0) {
                                drawIndexedImage(graphics, tempArray, 0, rowSize,
                                        sx, sy,
                                        rowSize < span ? rowSize : span, h,
                                        true,
                                        true, 0, -1, true);
                                span -= rowSize;
                                sx += rowSize;
                            }
                        }
                    }
                }
                break;
            case 109:
                if (cd[8] == 0) return false;
                break;
            case 107:
                int rx = cd[2];
                int ry = cd[3];
                short rw = cd[5];
                short rh = cd[6];
                drawBlock(graphics, rx, ry, rw, rh);
                return true;
            case 106:
                if (cd[10] != 0) {
                    Graphics g = graphics;
                    // get cellData for cell
                    short[] data = cellData[levelIndex][cellIndex];
                    boolean shift = hasBit(cachedPixels[levelIndex][cellIndex], 1);
                    boolean ctrl = hasBit(cachedPixels[levelIndex][cellIndex], 2);
                    boolean alt = hasBit(cachedPixels[levelIndex][cellIndex], 4);
                    boolean mirrorH = hasBit(cachedPixels[levelIndex][cellIndex], 8);
                    boolean flipV = hasBit(cachedPixels[levelIndex][cellIndex], 16);
                    boolean flipZ = hasBit(cachedPixels[levelIndex][cellIndex], 32);

                    short itemspriteid = data[5];
                    short itemframe = (short) (shift ? data[9] : data[7]);
                    // Top frame priority: bit 4 takes data[13], falling back to data[6] when it is
                    // -1 without trying the other bits; otherwise bit 2 takes data[12] unless it
                    // is -1; otherwise bit 1 takes data[8]; otherwise data[6].
                    short topframe = (short) (alt ? (data[13] != -1 ? data[13] : data[6]) : (ctrl && data[12] != -1) ? data[12] : (shift ? data[8] : data[6]));

                    Sprite sprite = sprites[itemspriteid];
                    if (sprite != null) {
                        int workFrame = 0;

                        // The shared sprite's frame is changed only when itemframe is positive and
                        // is restored after the draw, so other users see it unchanged.
                        if (itemframe > 0) {
                            workFrame = sprite.getFrame();
                            sprite.setFrame(itemframe);
                        }

                        if (mirrorH) {
                            markDirty(9, false);
                        }

                        if (flipV) {
                            markDirty(12, false);
                            effectParams[12][1] = 64;
                        }

                        // fades in step by step on each draw
                        if (flipZ) {
                            // If bits 16 and 32 are both set, this fade value replaces the 64 set
                            // above. Starting from 0, 17 draws of 15 reach 255. phaseIndex is one
                            // counter shared by every cell.
                            markDirty(12, false);
                            effectParams[12][1] = phaseIndex;
                            phaseIndex += 15;
                        }

                        sprite.draw(g, topframe, originX + data[2], originY + data[3], 0, 0, 0);

                        // With bit 32, effect 12 stays on through the label draw below so the text
                        // fades with the sprite; it is cleared after the label.
                        if (flipV) clearFlag(12, false);
                        if (mirrorH) clearFlag(9, false);

                        if (itemframe > 0) sprite.setFrame(workFrame);

                        if (cachedLabels[levelIndex][cellIndex] != null) {
                            String text = cachedLabels[levelIndex][cellIndex];
                            switchView(data[14]);
                            short textframe = data[17];
                            int workFrame2 = 0;
                            if (textframe > 0) {
                                workFrame2 = currentView.getFrame();
                                currentView.setFrame(textframe);
                            }
                            int tX = originX + data[2];
                            currentView.draw(g, text, tX + data[15], originY + data[3] + data[16], 3);
                            if (textframe > 0) currentView.setFrame(workFrame2);

                            if (flipZ) {
                                clearFlag(12, false);
                                // fade finished: drop the fade-in bit
                                if (phaseIndex >= 255) {
                                    cachedPixels[levelIndex][cellIndex] = (short) (cachedPixels[levelIndex][cellIndex] & ~0x20);
                                }
                            }
                        }
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // =========================================================================
    // Rectangle hit test helper
    // =========================================================================
    public static boolean isInRect(int x, int y, int[] rect) {
        // rect is left, top, right, bottom, with the edges included, so {0,0,10,10} contains
        // (10,10). Any other length gives false.
        return rect.length != 4 ? false : x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    private static short[][][] baseFrames;

    private static boolean hasBit(short value, int flag) {
        return (value & flag) != 0;
    }

    // 1 forces false, 2 forces true, anything else keeps the given flag
    private static final boolean resolveFlag(boolean flag, int override) {
        return override == 1 ? false : override == 2 ? true : flag;
    }

    private static byte[] readBytes(String file) {
        byte[] web = "".equals("") ? null : "".getBytes();
        return readSplitResource(file, web);
    }

    // reads a resource that may be stored in numbered chunks and joins them
    private static byte[] readSplitResource(String puri, byte[] puri0) {
        // With chunks, name+"0", name+"1" and so on are probed until one is empty or fails to
        // open, so a gap in the numbering ends the resource. The total is null when nothing was
        // summed.
        if (Settings.chunkCount > 0) {
            int len = 0, curchunk = 0;
            boolean endloop = false;
            while (!endloop) {
                try {
                    loadFontFile(puri + curchunk);
                    if (archive.available() > 0) {
                        len += archive.readSize(1);
                        curchunk++;
                    } else {
                        endloop = true;
                    }
                    closeResource();
                } catch (Exception e) {
                    endloop = true;
                }
            }
            if (len > 0) {
                // The array is sized from the values summed in the first pass, so the chunks
                // loaded here must add up to no more than that, or System.arraycopy throws.
                byte[] orig = new byte[len];
                int len0 = 0;
                for (int ictr = 0; ictr < curchunk; ictr++) {
                    byte[] chunk = loadBytes(puri + ictr, puri0);
                    System.arraycopy(chunk, 0, orig, len0, chunk.length);
                    len0 += chunk.length;
                }
                return orig;
            }
            return null;
        }
        return loadBytes(puri, puri0);
    }

    static final int[] renderSprite(Graphics g, Image puri, int poffx, int poffy,
                                    int pclipwid, int pcliphei, int pflip, boolean preload, boolean pload) {
        final int[] buf = Sprite.allocBuffer(null);
        drawPixels(puri, buf, 0, pclipwid,
                0, 0, pclipwid, pcliphei);
        final int[] tempArr = renderPixels(g, buf, poffx, poffy, pclipwid, pcliphei,
                pflip, preload, pload, true);
        return tempArr;
    }

    static final int[] renderPixels(Graphics g, int[] prgb, int poffx, int poffy,
                                    int pclipwid, int pcliphei, int pflip, boolean preload, boolean pload, boolean paddGhost) {
        // pixelsDirty is reset to preload on every call and only the effects set it afterwards.
        pixelsDirty = preload;
        drawWidth = pclipwid;
        drawHeight = pcliphei;
        // origWidth and origHeight keep the size before a 90 degree turn swaps it.
        origWidth = drawWidth;
        origHeight = drawHeight;
        int[] orig;

        // transform first; a 90 degree turn swaps width and height
        if ((dirtyMask & 0x5600) != 0) {
            if ((pflip & 4) != 0) {
                drawWidth = pcliphei;
                drawHeight = pclipwid;
                pclipwid = drawWidth;
                pcliphei = drawHeight;
            }
            orig = Sprite.transform(prgb, pclipwid, pcliphei, pflip, null);
        } else {
            orig = prgb;
        }

        // The result of this call is the output array the effect below writes into.
        int[] original = Sprite.transform(orig, pclipwid, pcliphei);

        // Effect priority is 0x1000, then 0x200, then 0x4000, and none applies while 0x2000 or
        // 0x10000 is set. If 0x1000 is set but its Settings switch is off, the result is null
        // without trying the others.
        if ((dirtyMask & 0x2000) == 0 && (dirtyMask & 0x10000) == 0) {
            if ((dirtyMask & 0x1000) != 0) {
                if (Settings.stereoPan) {
                    boolean def = resolveFlag(pload, effectParams[12][0]);
                    return fadePixels(orig, original, pclipwid * pcliphei,
                            effectParams[12][1], preload, def);
                }
            } else if ((dirtyMask & 0x200) != 0) {
                if (Settings.mixerOn) {
                    boolean def = resolveFlag(pload, effectParams[9][0]);
                    return tintPixels(orig, original, pclipwid * pcliphei,
                            effectParams[9][2], effectParams[9][1],
                            preload, def);
                }
            } else if ((dirtyMask & 0x400) == 0 && (dirtyMask & 0x20) == 0 && (dirtyMask & 0x40) == 0
                    && (dirtyMask & 0x80) == 0 && (dirtyMask & 0x100) == 0 && (dirtyMask & 0x4000) != 0
                    && Settings.normalizeOn) {
                return applyBlend(orig, original, pcliphei * pclipwid,
                        effectParams[14][0]);
            }
        }
        return null;
    }

    private static final int[] applyBlend(int[] orig, int[] t0, int size, int c) {
        if (!Settings.normalizeOn) return null;
        while (size > 0) {
            size--;
            // Every pixel with any alpha becomes the flat colour c; fully transparent ones are
            // copied as they are.
            if ((orig[size] & 0xff000000) != 0) {
                t0[size] = c;
            } else {
                t0[size] = orig[size];
            }
        }
        // a colour that is not fully opaque needs blending
        if ((c & 0xff000000) != 0xff000000) pixelsDirty = true;
        return t0;
    }

    private static final int[] tintPixels(int[] orig,// an array of colour values to transform
                                          int[] t0,// an empty slot the size of orig
                                          int size,// how many pixels are in total
                                          int mixRatio,// how much of the original is mixed back into the grey, from 0 to 255
                                          int alpha,// alpha to apply, negative keeps the source alpha
                                          boolean original, boolean arded) {
        if (alpha < 0) {
            if (mixRatio <= 0) {
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    // Red is used as the grey value for all three channels.
                    int rgb = (pixel >> 16) & 0xFF;
                    t0[size] = pixel & 0xffff0000 | (rgb << 8) | rgb;
                }
            } else if (mixRatio >= 255) {
                // At full mix the source array itself is returned and t0 is left untouched.
                return orig;
            } else {
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    int rgb = (pixel >> 16) & 0xFF;
                    t0[size] = pixel & 0xffff0000;
                    // Addition binds tighter than &, so the whole sum is masked. Green moves from
                    // red toward its own value by mixRatio/256; with red 100, green 200 and
                    // mixRatio 128 it becomes 150.
                    t0[size] = (((((pixel >> 8) & 0xFF) - rgb) * mixRatio >> 8) + rgb & 0xFF) << 8 | t0[size];
                    t0[size] = ((((pixel & 0xFF) - rgb) * mixRatio >> 8) + rgb & 0xFF) | t0[size];
                }
            }
        } else {
            pixelsDirty = true;
            if (arded) {// scales the source alpha instead of replacing it
                while (size != 0) {
                    size--;
                    int rgb = (orig[size] >> 16) & 0xFF;
                    // The source alpha is scaled by alpha/256; 255 scaled by 128 gives 127.
                    t0[size] = rgb | ((((orig[size] >>> 24) * alpha >> 8) & 0xFF) << 24 | (rgb << 16) | (rgb << 8));
                }
            } else if (original) {
                // alpha must stay within 0..255, since higher bits would be shifted out of the
                // word.
                int alphaBits = alpha << 24;
                while (size != 0) {
                    size--;
                    int pixel = orig[size];
                    // Any pixel whose red and blue are both 255, whatever its green, becomes fully
                    // transparent.
                    if ((pixel & 0xff00ff) != 0xff00ff) {
                        int rgb = (pixel >> 16) & 0xFF;
                        t0[size] = rgb | ((rgb << 16) | alphaBits | rgb << 8);
                    } else {
                        t0[size] = 0x00;
                    }
                }
            } else {
                int alphaBits = alpha << 24;
                while (size != 0) {
                    size--;
                    int rgb = (orig[size] >> 16) & 0xFF;
                    t0[size] = rgb | ((rgb << 16) | alphaBits | rgb << 8);
                }
            }
        }
        return t0;
    }

    private static final int[] fadePixels(int[] orig,// an array of colour values to transform
                                          int[] t0,// an empty slot the size of orig
                                          int size,// how many pixels are in total
                                          int fadeRatio,// the alpha, from 0 to 255
                                          boolean original, boolean arded) {

        fadeRatio = (fadeRatio < 0) ? 0 : (fadeRatio > 255) ? 255 : fadeRatio;// clamp to 0..255
        fadeRatio = fadeRatio & 0xFF;
        if (arded) {
            while (size > 0) {
                size--;
                int rgb = (orig[size] >>> 24);
                if (rgb != 0) {
                    // Scaling by fadeRatio/256 means even 255 lowers full alpha to 254. Fully
                    // transparent pixels stay zero.
                    rgb = rgb * fadeRatio;
                    rgb = (rgb >> 8) & 0xFF;
                    t0[size] = (rgb << 24) | (orig[size] & 0x00ffffff);
                } else {
                    t0[size] = 0x00;
                }
            }
        } else if (original) {
            fadeRatio = fadeRatio << 24;
            while (size > 0) {
                size--;
                if ((orig[size] & 0xff000000) != 0) {
                    t0[size] = fadeRatio | (orig[size] & 0x00ffffff);
                } else {
                    t0[size] = 0x00;
                }
            }
        } else {
            fadeRatio = fadeRatio << 24;
            // Here transparent pixels get the fade alpha too.
            while (size > 0) {
                size--;
                t0[size] = fadeRatio | (orig[size] & 0x00ffffff);
            }
        }
        pixelsDirty = true;
        return t0;
    }

    // =========================================================================
    // Layout transition helpers (per-stage slot/result/level layout)
    // =========================================================================
    private static void setLevel(int state) {
        cGame.pendingAction2 = state;
        cGame.currentLevel2 = levelOf[pendingAction2];
        levelWidth = cellData[currentLevel2].length;

        laneLength = laneRanges[pendingAction2][1] - laneRanges[pendingAction2][0] + 1;
        lockedX = laneLength <= 1;
        hasLink = linkIds[pendingAction2] != -1;
        comboKey = 0;
        objectPositions[pendingAction2][0] = -screenWidth;
        // move the lane entries one screen width to the right
        if (!lockedX) {
            for (int i = 0; i < laneLength; i++) {
                // The new x is taken from baseFrames, not the current cell data, so calling this
                // again does not push the entries further right. Lanes of one entry or less are
                // left in place.
                setTileValue(currentLevel2, laneRanges[pendingAction2][0] + i, 2, baseFrames[currentLevel2][laneRanges[pendingAction2][0] + i][2] + screenWidth);
            }
        }

        switch (state) {
            case 15:
                // On difficulty 2 an uncompleted cell steps back one, never below 0.
                if (difficulty2 == 2 && !completedFlags[cellIndex]) {
                    cellIndex = (cellIndex - 1 < 0) ? 0 : cellIndex - 1;
                }
                layoutSlots(cellIndex);
                setPendingFlag(1, false);
                applyStage(0, false);
                // Moves cells 1 onward by one offset so cell 1 ends at its base y minus one screen
                // height, keeping the others' positions relative to it. With base y 100, current y
                // 40 and height 320, offx is -260 and cell 1 moves to -220. Cell 0 is not moved.
                // This reads the data after layoutSlots and applyStage have run.
                int offx = (baseFrames[currentLevel2][1][3] - screenHeight) - cellData[currentLevel2][1][3];
                for (int i = 1; i < levelWidth; i++) {
                    setTileValue(currentLevel2, i, 3,
                            cellData[currentLevel2][i][3] + offx);
                }
                break;
            case 14:
                layoutResultPage();
                applyStage(1, false);
                refreshRows(1);
                break;
        }
    }

    private static void refreshRows(int comparator) {
        // comparator is stored first, so the mode 3 test below sees the same value. Each call adds
        // another screen height to the current y, so repeated calls keep moving the rows down.
        comboKey = comparator;
        // modes 1 and 3 shift the linked rows down by one screen height
        if ((comparator == 1 || comboKey == 3) && hasLink) {
            // laneRanges entries 2 and 3 give an inclusive range of rows.
            for (int i = laneRanges[pendingAction2][2]; i < laneRanges[pendingAction2][3] + 1; i++) {
                int maxy = currentLevel2;
                int newVal = cellData[currentLevel2][i][3] + screenHeight;
                setTileValue(maxy, i, 3, newVal);
            }
        }
    }

    // =========================================================================
    // Key code mapping (device key codes -> internal key ids)
    // =========================================================================
    private static Hashtable altKeyCodeMap;

    private static Hashtable intCache;

    /*
     * Initialize the hash tables with the known keycodes
     */
    protected static void initKeyMaps() {
        altKeyCodeMap = new Hashtable();
        intCache = new Hashtable();
        // digit, pound and star keys
        intCache.put(new Integer(48), new Integer(6));
        intCache.put(new Integer(49), new Integer(7));
        intCache.put(new Integer(50), new Integer(1));
        intCache.put(new Integer(51), new Integer(9));
        intCache.put(new Integer(52), new Integer(3));
        intCache.put(new Integer(53), new Integer(5));
        intCache.put(new Integer(54), new Integer(4));
        intCache.put(new Integer(55), new Integer(13));
        intCache.put(new Integer(56), new Integer(2));
        intCache.put(new Integer(57), new Integer(15));
        intCache.put(new Integer(35), new Integer(17));
        intCache.put(new Integer(42), new Integer(16));

        // bounceWalls swaps which of stateRun and stateIdle maps to 18 and which to 19.
        if (Settings.bounceWalls) {
            intCache.put(new Integer(Settings.stateRun), new Integer(18));
            intCache.put(new Integer(Settings.stateIdle), new Integer(19));
        } else {
            intCache.put(new Integer(Settings.stateRun), new Integer(19));
            intCache.put(new Integer(Settings.stateIdle), new Integer(18));
        }

        intCache.put(new Integer(Settings.stateQuit), new Integer(24));

        altKeyCodeMap.put(new Integer(Settings.stateHurt), new Integer(5));
        altKeyCodeMap.put(new Integer(Settings.stateNone), new Integer(1));

        altKeyCodeMap.put(new Integer(Settings.stateDead), new Integer(2));
        altKeyCodeMap.put(new Integer(Settings.stateWin), new Integer(3));

        altKeyCodeMap.put(new Integer(Settings.stateLose), new Integer(4));

    }

    // maps a device key code to an internal key id, 0 if unknown
    private static byte lookupKey(int actualKeyCode) {
        Integer ack = new Integer(actualKeyCode);
        byte interpretedKeyCode = 0;
        if (intCache == null) return 0;
        // intCache is checked before altKeyCodeMap, so a code present in both resolves through
        // intCache. Before initKeyMaps runs every code maps to 0.
        Integer val = (Integer) intCache.get(ack);
        if (val == null) {
            Integer val2 = (Integer) altKeyCodeMap.get(ack);
            interpretedKeyCode = (val2 != null) ? val2.byteValue() : (byte) 0;
        } else {
            interpretedKeyCode = val.byteValue();
        }
        return interpretedKeyCode;
    }

    private static void clearKeyStates() {
        if (Settings.useKeyArrays) {
            if (keysPressed != null && keysReleased != null) {
                // Only the first clearLimit entries are cleared, so both arrays must hold at least
                // that many. When either is null nothing is cleared.
                for (int i = 0; i < clearLimit; i++) {
                    keysPressed[i] = 0;
                    keysReleased[i] = 0;
                }
            }
        } else {
            pressedKey = 0;
            releasedKey = 0;
            heldKey = 0;
            lastKey = 0;
            keyRepeat = 0;
            keyHoldTime = 0;
        }
    }

    // reads the current entry as little-endian ints; the last entry runs up to frameDelay
    private static void readEntryValues() {
        int count;
        if (entryIndex == headerCount - 1) {
            count = frameDelay - entryOffsets[entryIndex];
        } else {
            count = entryOffsets[entryIndex + 1] - entryOffsets[entryIndex];
        }
        entryValues = new int[count + 1];
        // Reads count+1 ints from the current stream position, so the end offset is included. Each
        // is four little-endian bytes: 01 02 00 00 gives 513.
        for (int i = 0; i < count + 1; i++) {
            entryValues[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }

    // ===== Per-cell flags =====
    private static short[][] cachedPixels;

    private static short frameDelay;
    static int frameTimer;

    private static int phaseIndex;

    static int dirtyMask = 0;
    static int[][] effectParams = null;
    private static int pendingAction2;

    private static int[] linkIds;
    private static int levelWidth;
    private static short headerCount;
    private static int laneLength;
    private static boolean hasLink;
    private static boolean lockedX;
    private static int[][] laneRanges;

}
