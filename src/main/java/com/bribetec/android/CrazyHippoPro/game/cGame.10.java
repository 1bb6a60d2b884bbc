package com.bribetec.android.CrazyHippoPro.game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

// Tile and sprite drawing, chunked resource reading and UI flag handling.
public final class cGame extends BaseCanvas implements Callback, Runnable
{

    /**
     * The value is truncated to a short, so 70000 is stored as 4464.
     */
    private static void setTileValue(int tile, int slot, int field, int value) {
        cellData[tile][slot][field] = (short) value;
    }

    private static void setTileVisible(int tile, int slot, boolean visible) {
        cellData[tile][slot][10] = (short) (visible ? 1 : 0);
    }

    private static void flushPendingReload(int index, boolean force) {
        if (paused2) {
            playSoundChannel(0, 0, true);
        }
    }

    /**
     * Draws one sprite cell of a tile. cell[2] and cell[3] give the position, cell[5] the sprite,
     * cell[6] the frame, cell[7] the animation or a negative value for a plain frame, and cell[8]
     * a palette override when above zero. A missing sprite draws nothing.
     */
    private static void drawTileSprite(Graphics graphics, int tile, int slot, int offsetX, int offsetY) {
        short[] cell = cellData[tile][slot];
        int savedValue;
        // Flag bits 8, 16 and 64 switch on effect slots 9, 12 and 13, but only for the duration of
        // this draw.
        boolean hasOverlay = hasBit(cellFlags[tile][slot], 8);
        boolean hasBadge = hasBit(cellFlags[tile][slot], 16);
        boolean hasGlow = hasBit(cellFlags[tile][slot], 64);
        short spriteId = cell[5];
        short frame = cell[6];
        short flipMode = cell[7];
        Sprite sprite = sprites[spriteId];
        if (sprite != null) {
            savedValue = 0;
            // The sprite object is shared by every cell using the same id, so the palette swapped
            // in here is put back after drawing. A value of 0 or below keeps the current palette.
            if (cell[8] > 0) {
                savedValue = sprite.getPalette();
                sprite.setPalette(cell[8]);
            }
            if (hasOverlay) {
                markDirty(9, false);
            }
            if (hasBadge) {
                markDirty(12, false);
                effectParams[12][1] = 64;
            }
            if (hasGlow) {
                markDirty(13, false);
                short glowValue = cell[13];
                effectParams[13][1] = glowValue;
            }
            if (flipMode < 0) {
                sprite.paintFrame(graphics, frame, cell[2] + offsetX, cell[3]
                        + offsetY, 0, 0, 0);
            } else {
                // Bits 0x600 are masked off before the animation index is passed on, so 0x603
                // becomes 3.
                sprite.paintAnimationFrame(graphics, (flipMode & 0x600) != 0 ? flipMode & ~0x600
                                : flipMode, frame, cell[2] + offsetX, cell[3]
                        + offsetY, 0, 0, 0);
            }
            // Effects are cleared in the reverse order they were set, which leaves effect state as
            // it was before the call.
            if (hasGlow) {
                clearFlag(13, false);
            }
            if (hasBadge) {
                clearFlag(12, false);
            }
            if (hasOverlay) {
                clearFlag(9, false);
            }
            if (cell[8] > 0) {
                sprite.setPalette(savedValue);
            }
        }
    }

    static final void fillRect(Graphics graphics, int x, int y, int w, int h,
                               int rx, int ry) {
        graphics.fillRoundRect(x, y, w, h, rx, ry);
    }

    /**
     * Draws an anti-aliased line from (x1,y1) with intensity c1 to (x2,y2) with intensity c2,
     * stepping in 16.16 fixed point along the longer axis. The intensity becomes the alpha byte
     * and tint supplies the other bits. The last pixel on the major axis is not drawn.
     */
    private static void drawShadedLine(Graphics graphics, int x1, int y1,
                                       int x2, int y2, int tint, int c1, int c2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Lines wider than tall step once per x column and the rest once per y row, so each step
        // moves at most one pixel on the minor axis.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            int startColor;
            int startX;
            int startY;
            // After this the left end is (startX, y2) with intensity c2 and the right end is (x1,
            // startY) with intensity startColor, whichever way the caller ordered the points.
            if (x2 < x1) {
                startColor = c1;
                startX = x2;
                startY = y1;
            } else {
                startX = x1;
                startColor = c2;
                x1 = x2;
                startY = y2;
                c2 = c1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = startY - y2;
            int slope;
            if (spanX != 0) {
                // In 16.16 fixed point a rise of 3 over 12 columns gives 0x4000, a quarter pixel
                // per column. spanX cannot be 0 here, because this branch requires |dx| > |dy| >=
                // 0.
                slope = (spanY << 16) / spanX;
            } else {
                slope = 0;
            }
            // The start is advanced by one slope step, so the first column is sampled one step
            // past the left end.
            int yFixed = (y2 << 16) + 0 + slope;
            int colorSlope;
            if (spanX != 0) {
                colorSlope = (startColor - c2 << 16) / spanX;
            } else {
                colorSlope = 0;
            }
            int[] line = Sprite.scratchBuffer((int[]) null);
            int colorFixed = c2 << 16;
            int xPos;
            // Columns left of the clip are skipped by advancing both accumulators by the skipped
            // count instead of looping over them. The right end is cut to the clip edge.
            if (startX > graphics.getClipX()) {
                xPos = startX;
            } else {
                xPos = graphics.getClipX();
            }
            if (x1 >= graphics.getClipX() + graphics.getClipWidth()) {
                x1 = graphics.getClipX() + graphics.getClipWidth();
            }
            int steps = xPos - startX;
            int yAcc = yFixed + slope * steps;
            int colorAcc = colorFixed + steps * colorSlope;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();
            int drawn = 0;
            while (xPos < x1) {
                int py = yAcc >> 16;
                if (py >= clipTop && py < clipBottom) {
                    drawn = 1;
                    // The fractional part of y splits the coverage between the two rows the line
                    // straddles. After the shift both weights are in 0..255.
                    int frac = 0xffff & yAcc;
                    // Only the top byte of the product is kept, and it becomes the alpha. Weight
                    // 255 times intensity 255 gives 65025, whose upper byte 254 (0xFE) lands in
                    // bits 24-31. Overflow into the sign bit does not matter.
                    line[0] = (65535 - frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    line[1] = (frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    drawIndexedImage(graphics, line, 0, 1, xPos, py,
                            1, 2, true, true, 0, -1, true);
                    yAcc += slope;
                    colorAcc += colorSlope;
                    ++xPos;
                } else {
                    yAcc += slope;
                    colorAcc += colorSlope;
                    ++xPos;
                    // The minor coordinate moves monotonically, so once a drawn line has left the
                    // clip band it cannot come back. The method stops instead of walking the
                    // remaining columns.
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        } else {
            int startColor;
            int startX;
            int startY;
            // This mirrors the horizontal case with x and y swapped. The top end is (startX, y2)
            // with intensity c2 and the bottom end is (x1, startY) with intensity startColor.
            if (y2 < y1) {
                startColor = c1;
                startX = x2;
                startY = y1;
            } else {
                startX = x1;
                startColor = c2;
                x1 = x2;
                startY = y2;
                c2 = c1;
                y2 = y1;
            }
            int spanX = x1 - startX;
            int spanY = startY - y2;
            int slope;
            // A zero-length line leaves spanY at 0. The slope then stays 0 and the loop below runs
            // zero times, so nothing is drawn.
            if (spanY != 0) {
                slope = (spanX << 16) / spanY;
            } else {
                slope = 0;
            }
            int xFixed = (startX << 16) + 0 + slope;
            int colorSlope;
            if (spanY != 0) {
                colorSlope = (startColor - c2 << 16) / spanY;
            } else {
                colorSlope = 0;
            }
            int colorFixed = c2 << 16;
            int[] column = Sprite.scratchPixels;
            int yPos;
            if (y2 > graphics.getClipY()) {
                yPos = y2;
            } else {
                yPos = graphics.getClipY();
            }
            if (startY >= graphics.getClipY() + graphics.getClipHeight()) {
                startY = graphics.getClipY() + graphics.getClipHeight();
            }
            int steps = yPos - y2;
            int xAcc = xFixed + slope * steps;
            int colorAcc = colorFixed + steps * colorSlope;
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();
            int drawn = 0;
            while (yPos < startY) {
                int px = xAcc >> 16;
                if (px >= clipLeft && px < clipRight) {
                    drawn = 1;
                    int frac = 0xffff & xAcc;
                    column[0] = (65535 - frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    column[1] = (frac >> 8) * colorAcc & ~0xffffff
                            | tint;
                    drawIndexedImage(graphics, column, 0, 2, px, yPos,
                            2, 1, true, true, 0, -1, true);
                    xAcc += slope;
                    colorAcc += colorSlope;
                    ++yPos;
                } else {
                    xAcc += slope;
                    colorAcc += colorSlope;
                    ++yPos;
                    if (drawn != 0) {
                        return;
                    }
                }
            }
        }
    }

    private static void startLoad(String text) {
        menuTimeout = 9000;
        elapsedTicks = 1;
        setStringEntry(18, 1, text);
        setMusicFlag(true);
    }

    /**
     * Loads string table index from path. With per-chunk strings each chunk keeps its own tables;
     * otherwise a single table replaces the previous one.
     */
    private static void loadChunk(String path, int index) {
        if (Settings.perChunkStrings) {
            clearChunk(index);
        } else {
            clearStrings();
        }
        openFile(path);
        selectChunk(index);
        if (Settings.perChunkStrings) {
            // The tables are created on the first per-chunk load and reused afterwards. A chunkIds
            // entry of -1 marks a chunk not yet read.
            if (chunkIds == null) {
                chunkIds = new int[Settings.chunkCount];
                for (int j = 0; j < Settings.chunkCount; j++)
                    chunkIds[j] = -1;
                chunkBytes = new byte[Settings.chunkCount][];
                chunkOffsets = new int[Settings.chunkCount][];
                chunkCounts = new int[Settings.chunkCount];
                if (Settings.decodeStrings) {
                    chunkNames = new String[Settings.chunkCount][];
                }
            }
            // In cached mode packed data is decompressed to memory and read from there. Otherwise
            // the stream opened by openFile is read at its current position.
            if (Settings.packedResources && cachedMode) {
                byte[] compressed = decompressBlock(index);
                ByteArrayInputStream memStream = new ByteArrayInputStream(
                        compressed);
                // The stored id is the one read from the data's first byte. It decides where
                // readChunk put the tables and which id decodeChunk receives.
                chunkIds[index] = readChunk(memStream);
            } else {
                chunkIds[index] = readChunk(dataStream);
            }
            releaseBuffers();
            if (Settings.decodeStrings) {
                decodeChunk(chunkIds[index]);
            }
        } else {
            if (Settings.packedResources && cachedMode) {
                byte[] compressed = decompressBlock(index);
                readChunk(new ByteArrayInputStream(compressed));
            } else {
                readChunk(dataStream);
            }
            releaseBuffers();
            if (Settings.decodeStrings) {
                decodeAllStrings();
            }
        }
    }

    /**
     * Field 10 is the visibility field (see setTileVisible). Opening sets it to 0 for cells 5, 7
     * and 9 of tile 2, which handleTileTouch then ignores.
     */
    private static void setDoorsOpen(boolean open) {
        if (open) {
            setTileValue(2, 5, 10, 0);
            setTileValue(2, 7, 10, 0);
            setTileValue(2, 9, 10, 0);
        } else {
            setTileValue(2, 5, 10, 1);
            setTileValue(2, 7, 10, 1);
            setTileValue(2, 9, 10, 1);
        }
    }

    /**
     * Calls processSpriteRequest for each flagged index in ascending order and stops at the first
     * false result. It returns true only when a call returned false and another flagged index
     * follows that one. When every call succeeds the scan ends at -1 and the result is false.
     */
    private static boolean hasAvailableSlot() {
        int slot = findFlaggedIndex(0);
        boolean done = slot == -1 ? true : false;
        while (!done) {
            boolean skipped = !done && processSpriteRequest(slot) ? false
                    : true;
            slot = findFlaggedIndex(++slot);
            if (skipped | slot == -1) {
                done = true;
            } else {
                done = false;
            }
        }
        return slot >= 0;
    }

    static final boolean isCanvasReady(Graphics graphics) {
        return graphics != null;
    }

    /**
     * Returns the first record (id 1) of the store, or null when the store is empty or opening it
     * throws. The store is closed in both cases.
     */
    private static byte[] loadBytes(String path, byte[] fallback) {
        byte[] result = null;
        try {
            openStore(path);
            result = archive.getRecordCount() > 0 ? archive.getRecord(1) : null;
        } catch (StoreException ex) {
        }
        closeResource();
        return result;
    }

    /**
     * soundFlags needs at least 13 entries, and only bit 0 of each is counted.
     */
    private static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 13; i++) {
            if ((soundFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * level is not read. The price is stage 0's entry plus, for a nonzero tier, stage 1's entry;
     * both indexes come from the first element splitLevelCounts returns.
     */
    private static int priceTotal(int level, int tier) {
        int baseIndex = splitLevelCounts(0, true)[0];
        int extraIndex = splitLevelCounts(tier, true)[0];
        return UpgradeTable.stages[0][baseIndex][0]
                + (tier == 0 ? 0 : UpgradeTable.stages[1][extraIndex][0]);
    }

    // Returns the index of the pressed cell, -3 when the pointer is inside a zone but nothing was
    // pressed, -2 when the tile has just lost focus, else -1.
    private static int handleTileTouch(int tile, int offsetX, int offsetY, int unused) {
        int cellCount = cellData[tile].length;
        int result;
        if (hasFlag(7)) {
            int hitAny = 0;
            result = -1;
            int blockedMask = 0;
            // Cells are scanned from last to first and the scan stops at the first activated cell.
            // A higher index therefore wins, and zones below it are not tested on that pass.
            for (int index = cellCount - 1; index >= 0 && result == -1; index--) {
                switch (cellData[tile][index][0]) {
                    case 106: {
                        int activated;
                        // A field 10 of zero (see setTileVisible) makes the button ignore the
                        // pointer completely and leaves its flags untouched.
                        if (cellData[tile][index][10] == 0) {
                            activated = 0;
                        } else {
                            int[] rects = rectBuffer;
                            boolean selected = hasBit(cellFlags[tile][index], 1);
                            boolean hovered = hasBit(cellFlags[tile][index], 2);
                            boolean pressed = hasBit(cellFlags[tile][index], 4);
                            short[] cell = cellData[tile][index];
                            short spriteId = cell[5];
                            Sprite sprite = sprites[spriteId];
                            if (sprite != null) {
                                // Hit bounds follow the frame currently shown. Bit 4 uses cell[13]
                                // and bit 2 uses cell[12], each falling back when -1; otherwise
                                // bit 1 picks cell[8] over cell[6].
                                sprite.getFrameBounds(rects, pressed ? (cell[13] != -1 ? cell[13]
                                                : cell[6])
                                                : hovered ? (cell[12] != -1 ? cell[12]
                                                : (selected ? cell[8]
                                                : cell[6]))
                                                : (selected ? cell[8]
                                                : cell[6]), cell[2] + offsetX,
                                        cell[3] + offsetY, 0, false);
                            }
                            if (inRect(pointerX, pointerY, rectBuffer[0],
                                    rectBuffer[1], rectBuffer[2], rectBuffer[3])) {
                                // A cell with bit 4 never activates. Under flag 4 it only shows a
                                // message chosen by tile and cell, and not while animating2 is
                                // set.
                                if (hasBit(cellFlags[tile][index], 4)) {
                                    if (hasFlag(4) && !animating2) {
                                        switch (tile) {
                                            case 4:
                                                if (index == 2) {
                                                    showMessage(getString(632));
                                                    break;
                                                }
                                                if (index == 3) {
                                                    showMessage(getString(633));
                                                }
                                                break;
                                            case 7:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                        showMessage(getString(637));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 8:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(638));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 9:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                        showMessage(getString(636));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 14:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(638));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 17:
                                                switch (index) {
                                                    case 2:
                                                    case 3:
                                                    case 4:
                                                    case 5:
                                                    case 6:
                                                    case 7:
                                                        showMessage(getString(634));
                                                        break;
                                                    case 13:
                                                    case 14:
                                                    case 15:
                                                    case 16:
                                                    case 17:
                                                    case 18:
                                                        showMessage(getString(635));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    activated = 0;
                                } else {
                                    // Bit 1 is set while flag 3 holds with the pointer inside, and
                                    // it is cleared on flag 4 or when the pointer leaves. Only
                                    // flag 4 inside the bounds activates the cell.
                                    int flagSet = 0;
                                    if (hasFlag(3)) {
                                        flagSet = 1;
                                        setTileEnabled(tile, index, true);
                                    }
                                    if (hasFlag(4)) {
                                        setTileEnabled(tile, index, false);
                                        flagSet = 1;
                                        activated = 1;
                                    } else {
                                        activated = 0;
                                    }
                                    if (flagSet != 0) {
                                        resetTimers();
                                    }
                                }
                            } else {
                                setTileEnabled(tile, index, false);
                                activated = 0;
                            }
                        }
                        if (activated != 0) {
                            result = index;
                        }
                        break;
                    }
                    case 110:
                        // Zones take part only when cell[7] is nonzero and flag 5 is set. Right
                        // and bottom are inclusive: left 10 with width 20 gives right 29.
                        if (cellData[tile][index][7] != 0 && hasFlag(5)) {
                            int left = cellData[tile][index][2]
                                    + offsetX;
                            int top = cellData[tile][index][3]
                                    + offsetY;
                            int right = cellData[tile][index][5]
                                    + left - 1;
                            int bottom = cellData[tile][index][6]
                                    + top - 1;
                            int inside;
                            if (inRect(pointerX, pointerY, left, top, right, bottom)) {
                                // Entering a zone of another tile moves focus here and records the
                                // tile that had it. That tile returns -2 on its next call.
                                if (tile != activeTarget) {
                                    previousTarget = activeTarget;
                                    activeTarget = tile;
                                }
                                inside = 1;
                            } else {
                                inside = 0;
                            }
                            blockedMask |= inside;
                            hitAny = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Zones were tested and none contains the pointer, so this tile loses focus and
            // reports -2 below.
            if (hitAny != 0 && blockedMask == 0 && tile == activeTarget) {
                previousTarget = activeTarget;
                activeTarget = -1;
            }
            if (tile == activeTarget) {
                resetTimers();
            }
            if (hitAny != 0 && blockedMask != 0 && result == -1) {
                return -3;
            }
        } else {
            result = -1;
        }
        // This check comes last so that a focus loss overrides any pressed index. previousTarget
        // is cleared so -2 is reported only once.
        if ((previousTarget == tile ? 1 : 0) != 0) {
            previousTarget = -1;
            result = -2;
        }
        return result;
    }

    static final int clipWidthOf(Graphics graphics, boolean ignored) {
        return graphics.getClipWidth();
    }

    /**
     * Per-chunk layout is an id byte, an entry count, then count end offsets. Slot 0 of the offset
     * table stays 0, so entry i spans offsets[i] up to offsets[i+1], and the last offset is the
     * byte length. The count is capped at 1 << maxEntryBits.
     */
    private static int readChunk(InputStream stream) {
        int chunk;
        if (Settings.perChunkStrings) {
            // A read error is swallowed. chunk stays 0 if even the id byte failed, and any tables
            // already assigned are kept.
            chunk = 0;
            try {
                chunk = readByte(stream);
                chunkCounts[chunk] = readInt(stream);
                if (chunkCounts[chunk] > 1 << Settings.maxEntryBits) {
                    chunkCounts[chunk] = 1 << Settings.maxEntryBits;
                }
                chunkOffsets[chunk] = new int[chunkCounts[chunk] + 1];
                for (int j = 1; j < chunkCounts[chunk] + 1; j++) {
                    chunkOffsets[chunk][j] = readInt(stream);
                }
                chunkBytes[chunk] = new byte[chunkOffsets[chunk][chunkCounts[chunk]]];
                readFully(stream, chunkBytes[chunk], 0,
                        chunkBytes[chunk].length);
            } catch (Exception e1) {
            }
        } else {
            try {
                intScratch = new int[(stringCount = readInt(stream)) + 1];
                for (int j = 1; j < stringCount + 1; j++) {
                    intScratch[j] = readInt(stream);
                }
                dataBuffer = new byte[intScratch[stringCount]];
                readFully(stream, dataBuffer, 0, dataBuffer.length);
            } catch (Exception e1) {
            }
            // Without chunks the return value is the number of bytes consumed, counting the count
            // and each offset as four bytes. For example, 10 strings over 200 bytes give 200 + 44
            // = 244.
            chunk = dataBuffer.length + (stringCount + 1 << 2);
        }
        return chunk;
    }

    /**
     * Reads little-endian, so bytes 0x34, 0x12 give 0x1234. Masking with 255 stops a negative low
     * byte from sign-extending over the high byte.
     */
    private static short readShortLE(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 255) << 8 | bytes[offset] & 255);
    }

    /**
     * Both counts are clamped to players[2].stats[10], which must be nonzero because it divides
     * below. From state 2, frameCount moves to 0 when the first count reaches the maximum, or to 1
     * when the second does (1 wins when both do). In state 0 or 1 a negative count is reset to 0
     * and the state returns to 2.
     */
    static void updateBars() {
        if (bonusCounts[0] > players[2].stats[10]) {
            bonusCounts[0] = players[2].stats[10];
        }
        if (bonusCounts[1] > players[2].stats[10]) {
            bonusCounts[1] = players[2].stats[10];
        }
        if (frameCount == 2) {
            if (bonusCounts[0] == players[2].stats[10]) {
                frameCount = 0;
            }
            if (bonusCounts[1] >= players[2].stats[10]) {
                frameCount = 1;
            }
        } else if (frameCount == 1) {
            if (bonusCounts[1] < 0) {
                bonusCounts[1] = 0;
                frameCount = 2;
            }
        } else if (frameCount == 0 && bonusCounts[0] < 0) {
            bonusCounts[0] = 0;
            frameCount = 2;
        }
        // Multiplying before dividing keeps precision: barHeight 100, maximum 50 and count 20 give
        // a height of 40.
        setTileValue(2, 6, 5, barHeight * bonusCounts[0]
                / players[2].stats[10]);
        // The second bar stays anchored at the bottom by moving its top: barTop + 100 * (50 - 20)
        // / 50 = barTop + 60.
        setTileValue(2, 8, 2, barTop + barHeight
                * (players[2].stats[10] - bonusCounts[1])
                / players[2].stats[10]);
    }

    /**
     * levelCosts[index] must be nonzero. Player 0's bar grows in width. The others keep their
     * width and move their left edge, so they fill from the right: barWidth 120, cost 40 and value
     * 10 give barLeft + 90.
     */
    static void updateValueLabel(int index) {
        if (index == 0) {
            setTileValue(2, 12, 5, barWidth
                    * players[index].stats[10] / levelCosts[index]);
            setStringEntry(2, 32, new StringBuffer().append(
                    players[index].stats[10]).append("").toString());
        } else {
            setTileValue(
                    2,
                    18,
                    2,
                    barLeft
                            + (levelCosts[index] - players[index].stats[10])
                            * barWidth / levelCosts[index]);
            setStringEntry(2, 35, new StringBuffer().append(
                    players[index].stats[10]).append("").toString());
        }
    }

    /**
     * Bit 1 is the same bit handleTileTouch reads as selected and uses to pick frame cell[8].
     */
    private static void setTileEnabled(int tile, int slot, boolean enabled) {
        if (enabled) {
            cellFlags[tile][slot] = (short) (cellFlags[tile][slot] | 1);
        } else {
            short[] row = cellFlags[tile];
            short value = cellFlags[tile][slot];
            int mask = ~1;
            row[slot] = (short) (value & ~1);
        }
    }

    private static void setSlotLocked(int slot, boolean locked) {
        if (locked) {
            slotFlags[slot] |= 2;
        } else {
            slotFlags[slot] &= ~2;
        }
    }

    /**
     * The colour comes from the low bytes of cell[7] (alpha), cell[8], cell[9] and cell[10]. Alpha
     * 0x80 with red 0xFF and no green or blue gives 0x80FF0000. Full alpha draws with a plain
     * colour, zero alpha draws nothing, and anything in between goes through cacheFrame.
     */
    private static void drawTileTint(Graphics graphics, int tile, int slot, int offsetX, int offsetY) {
        short[] cell = cellData[tile][slot];
        int drawX = cell[2] + offsetX;
        int drawY = cell[3] + offsetY;
        short spriteId = cell[5];
        short frame = cell[6];
        int red = cell[8] & 0xff;
        int green = cell[9] & 0xff;
        int blue = cell[10] & 0xff;
        int alpha = cell[7] & 0xff;
        int argb = red << 16 | alpha << 24 | green << 8 | blue;
        if (alpha == 255) {
            graphics.setColor(argb);
            drawFrame(graphics, drawX, drawY, spriteId, frame);
        } else if (alpha > 0) {
            cacheFrame(argb);
            drawRegion(graphics, drawX, drawY, spriteId, frame);
        }
    }

    static final void fillTriangle(Graphics graphics, int x1, int y1,
                                   int x2, int y2, int x3, int y3) {
        if (Settings.debugOutlines) {
            drawLine(graphics, x1, y1, x2, y2);
            drawLine(graphics, x1, y1, x3, y3);
            drawLine(graphics, x3, y3, x2, y2);
        }
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * The file is reopened only when the path changes or either path is null. The same path keeps
     * the open stream, its position and the tables read from it. dataSource is set on every call.
     */
    private static void openFile(String path) {
        dataSource = 1;
        if (currentPath == null
                || path == null
                || path.compareTo(currentPath) != 0) {
            // Buffers belonging to the old file are released before the stream is replaced.
            releaseBuffers();
            currentPath = path;
            configBytes = null;
            dataOffset = 0;
            dataStream = openDataStream(currentPath);
            // The header is a short, a block count, then that many block-start shorts, read in
            // this order before loadIntTable.
            headerCount = (short) readShort();
            blockStarts = new short[blockCount = (short) readShort()];
            for (int j = 0; j < blockCount; j++) {
                blockStarts[j] = (short) readShort();
            }
            blockIndex = 0;
            loadIntTable();
        }
    }

    /**
     * Data is split into records named name plus a part number. 2500 bytes with recordSize 1000
     * write name0 and name1 at 1000 bytes each, then name2 at 500. Empty data writes no record in
     * chunked mode and one empty record otherwise.
     */
    private static void writeChunked(String name, byte[] data) {
        byte[] emptyBytes = null;
        if (!"".equals("") && "" != null) {
            emptyBytes = "".getBytes();
        }
        if (Settings.recordSize > 0) {
            int length = data.length;
            int offset = 0;
            int part = 0;
            while (length > 0) {
                writeRecord(new StringBuffer().append(name).append(part)
                                .toString(), data, offset,
                        Settings.recordSize < length ? Settings.recordSize : length,
                        emptyBytes);
                // offset and length move by a full record each pass; the last part is shortened by
                // the minimum above, and a length at or below zero ends the loop.
                offset += Settings.recordSize;
                length -= Settings.recordSize;
                part++;
            }
        } else {
            writeRecord(name, data, 0, data.length, emptyBytes);
        }
    }

    /**
     * Follows the same stopping rule as hasAvailableSlot, over findActiveSlot and updateSound.
     */
    private static boolean scanUnlockedSlots() {
        int slot = findActiveSlot(0);
        boolean done = slot == -1 ? true : false;
        while (!done) {
            boolean skipped = !done && updateSound(slot) ? false : true;
            slot = findActiveSlot(++slot);
            if (skipped | slot == -1) {
                done = true;
            } else {
                done = false;
            }
        }
        return slot >= 0;
    }

    static final int clipHeightOf(Graphics graphics, boolean ignored) {
        return graphics.getClipHeight();
    }

    /**
     * Also reads little-endian, but the result is still a Java short, so 0xFF, 0xFF gives -1.
     */
    static short readShortUnsigned(byte[] bytes, int offset) {
        int low = bytes[offset] & 0xff;
        return (short) ((bytes[offset + 1] & 0xff) << 8 | low);
    }

    private static void resetQueue() {
        confirmPressed = false;
        buttonDown = true;
        cursor = 0;
        // activeFrames must already exist, since the cursor range covers all of it.
        cursorEnd = activeFrames.length;
        dirty = false;
    }

    static void logMessage(int index) {
        if (logEnabled) {
            showMessage(getString(index));
        }
    }

    private static void setBoundsRect(int unused, int left, int top, int right) {
        boundsBuffer = new int[] { 0, 0, 0, 0 };
        enterLevel(-1, left, top, right,
                boundsBuffer, 3);
    }

    /**
     * Bit 2 of tile 13's flags is the bit handleTileTouch reads as hovered.
     */
    private static void setFlagOn13(int unused, int slot, boolean on) {
        if (on) {
            cellFlags[13][slot] = (short) (cellFlags[13][slot] | 2);
        } else {
            short[] row = cellFlags[13];
            short value = cellFlags[13][slot];
            int mask = ~2;
            row[slot] = (short) (value & ~2);
        }
    }

    public static int[][] layoutTable;
    private static byte[] soundFlags;
    private static byte[] configBytes;
    static int sharedState;
    private static String pendingText;
    private static byte[] dataBuffer;
    private static short[] shortTable;
    public static int selectionIndex;
    public static int activeIndex;
    public static int[] valueTable;
    public static int valueLimit;
    public static int[] indexTable;
    private static short[] blockStarts;
    private static String currentPath;
    private static int[] activeFrames;
    public static Sprite[] sprites;
    private static short headerCount;
    private static int pointerX;
    private static int cursor;
    private static int cursorEnd;
    private static boolean buttonDown;
    private static boolean confirmPressed;
    private static boolean dirty;
    private static int barTop;
    private static int pointerY;
    private static int barWidth;
    private static int barHeight;
    private static int barLeft;
    private static InputStream dataStream;
    private static int dataSource;
    private static int dataOffset;
    private static short blockCount;
    private static int blockIndex;
    private static boolean cachedMode;
    private static int stringCount;
    private static int[] intScratch;
    private static int[] chunkIds;
    private static byte[][] chunkBytes;
    private static int[] chunkCounts;
    private static int[][] chunkOffsets;
    private static String[][] chunkNames;
    private static RecordStorage archive;
    public static int[][] gridTable;
    private static String charset = "UTF-8";
    static final boolean debugEnabled = Settings.mixerOn
            || Settings.stereoPan;
    static int[][] effectParams = null;
    public static Actor[] players = null;
    private static int[] rectBuffer;
    private static short[][][] cellData;
    private static short[][] cellFlags;
    private static int previousTarget;
    private static int activeTarget;
    private static int[] slotFlags;
    static int[] levelCosts;
    static int[] bonusCounts;
    static int frameCount;
    private static int menuTimeout;
    private static int elapsedTicks;
    private static int[] boundsBuffer;
    private static boolean paused2;
    private static boolean logEnabled;
    private static boolean animating2;
}
