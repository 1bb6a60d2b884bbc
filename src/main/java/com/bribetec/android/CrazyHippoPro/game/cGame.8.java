package com.bribetec.android.CrazyHippoPro.game;
import java.io.IOException;
import java.io.InputStream;

public final class cGame extends BaseCanvas implements GameConstants, Runnable {
    private static byte[] spriteFlags;
    private static byte[] packData;
    private static byte[] clearFlag;
    private static byte[] bitmapData;
    private static byte[] dataBufferE;
    public static boolean activeFlag;
    private static String pendingText;
    private static byte[] dataBuffer;
    private static short[] shortTable;
    public static int stateValue;
    public static int stateIndex;
    public static int stateCount;
    public static int[] stateValues;
    public static int modeValue;
    public static int modeIndex;
    public static int[] modeValues;
    private static short[] probabilities;
    private static int sharedMode;
    private static InputStream dataStream;
    private static int dataSource;
    private static int bytesRead;
    private static int flagBase;
    private static boolean cachedMode;
    private static byte[][] dataBlocks;
    private static int inLength;
    private static long rangeValue;
    private static long codeValue;
    private static int inPos;
    private static int stringCount;
    private static int[] intScratch;
    private static String[] stringCache;
    private static int[] chunkIds;
    private static byte[][] chunkBytes;
    private static int[] chunkCounts;
    private static int[][] chunkOffsets;
    private static String[][] chunkNames;
    private static ResourceStore archive;
    private static int[] slotModes;
    public static int[][] gridData;
    private static int[][][] layerData;
    private static String charset = "UTF-8";
    static final boolean audioDebug = Settings.mixerOn || Settings.stereoPan;
    static int[][] effectParams = null;

    private static int initialized = 0;
    private static int[][] coordTable;

    static int transition;
    private static int bestScore;
    static int[][] groupTable;
    private static boolean paused2;

    // Reads a chunk; in compressed mode the chunk is LZMA-decoded into a new buffer.
    private static byte[] decompressBlock(int chunkIndex) {
        int dataSize = readChunk(chunkIndex);
        byte[] decompressed;
        // The stream is LZMA-decoded only when both the setting and cachedMode (set by
        // setFlagBase) are on; otherwise the chunk's bytes are read as they are.
        if (Settings.hapticFeedback && cachedMode) {
            decompressed = null;
            try {
                InputStream in = dataStream;
                if (Settings.hapticFeedback) {
                    // One byte larger than the input. The spare last byte is set to 0xFF below, so
                    // a range-decoder read just past the real data stays inside the array.
                    byte[] allData = new byte[dataSize + 1];
                    readFully(in, allData, 0, dataSize);
                    int outputSize = 0;
                    // Bytes 5..8 hold the low 32 bits of the little-endian unpacked size; the
                    // upper four size bytes are ignored.
                    for (int i = 0; i < 4; i++) {
                        outputSize += (allData[i + 5] & 0xFF) << (i << 3);
                    }
                    // The properties byte is (pb * 5 + lp) * 9 + lc. For example, 93 gives pb = 2,
                    // lp = 0, lc = 3, so the table has 768 << 3 plus 1846 = 7990 probabilities.
                    int props = allData[0] & 0xFF;
                    int pb = props / 45;
                    int leftover = props % 45;
                    int lp = leftover / 9;
                    int lc = leftover % 9;
                    int probCount = (768 << (lc + lp)) + 1846;
                    dataBufferE = new byte[outputSize];
                    probabilities = new short[probCount];
                    int initCount = (768 << (lc + lp)) + 1846;
                    short[] probs = probabilities;
                    int posMask = (1 << pb) - 1;
                    int lpMask = (1 << lp) - 1;
                    if (probCount << 1 >= initCount << 1) {
                        for (int i = 0; i < initCount; i++) {
                            // Every probability starts at 1024, which is one half on the 11-bit
                            // scale.
                            probs[i] = 1024;
                        }
                        int length = allData.length;
                        bitmapData = allData;
                        inLength = length;
                        // The 13-byte header (1 byte of properties and 8 bytes of size) is
                        // followed by 5 bytes that prime the range decoder's code value.
                        inPos = 13;
                        codeValue = 0L;
                        rangeValue = 4294967295L;
                        allData[inLength - 1] = -1;
                        for (int i = 0; i < 5; i++) {
                            codeValue = codeValue << 8 | bitmapData[inPos++] & 0xFF;
                        }
                        int outPos = 0;
                        int rep3 = 1;
                        int rep2 = 1;
                        int rep1 = 1;
                        int state = 0;
                        int rep0 = 1;
                        int previousByte = 0;
                        int afterMatch = 0;
                        while (outPos < outputSize) {
                            // posState picks one of 1 << pb context sets based on the low bits of
                            // the output position.
                            int posState = outPos & posMask;
                            if (decodeBit((state << 4) + 0 + posState) == 0) {
                                //literal
                                int litBase = (((previousByte & 0xFF) >> (8 - lc)) + ((outPos & lpMask) << lc)) * 768 + 1846;
                                // After a literal the state steps back toward 0: states 0..3
                                // become 0, 4..9 lose 3, and 10..11 lose 6.
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                if (afterMatch != 0) {
                                    // matchByte
                                    byte matchByte = dataBufferE[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = decodeBit(((matchBit + 1) << 8) + litBase + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            for (; symbol < 256; symbol = decodeBit(symbol + litBase) | symbol << 1) {
                                            }
                                            break;
                                        }
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xFF;
                                    afterMatch = 0;
                                } else {
                                    int symbol = 1;
                                    do {
                                        int shifted = symbol << 1;
                                        symbol = decodeBit(symbol + litBase) | shifted;
                                    } while (symbol < 256);
                                    previousByte = symbol & 0xFF;
                                }
                                dataBufferE[outPos] = (byte) previousByte;
                                outPos++;
                                continue;
                            }
                            int matchLength;
                            // The rep branch reuses a recent distance. The branches below either
                            // copy one byte (short rep) or rotate rep1..rep3 to the front.
                            if (decodeBit(state + 192) == 1) {
                                if (decodeBit(state + 204) == 0) {
                                    if (decodeBit((state << 4) + 240 + posState) == 0) {
                                        //shortRep
                                        state = state < 7 ? 9 : 11;
                                        previousByte = dataBufferE[outPos - rep0] & 0xFF;
                                        dataBufferE[outPos] = (byte) previousByte;
                                        outPos++;
                                        afterMatch = 1;
                                        continue;
                                    }
                                } else {
                                    if (decodeBit(state + 216) != 0) {
                                        if (decodeBit(state + 228) != 0) {
                                            int tmp = rep2;
                                            rep2 = rep3;
                                            rep3 = tmp;
                                        }
                                        int tmp = rep1;
                                        rep1 = rep2;
                                        rep2 = tmp;
                                    }
                                    int tmp = rep0;
                                    rep0 = rep1;
                                    rep1 = tmp;
                                }
                                // 1332 is the rep-match length coder; 818 below is the
                                // normal-match length coder.
                                matchLength = decodeLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                state = state < 7 ? 7 : 10;
                                matchLength = decodeLength(818, posState);
                                // The distance slot tree is chosen by the match length clamped to
                                // 0..3, which stands for lengths 2..5 once 2 is added.
                                int distance = decodeBits(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);
                                // Slots 0..3 are the distance itself. Higher slots add directBits
                                // of extra bits to a base. Slot 6 gives 2 bits on base 8; slot 7
                                // gives 2 bits on base 12.
                                if (distance >= 4) {
                                    int directBits = (distance >> 1) - 1;
                                    int base = (distance & 1 | 2) << directBits;
                                    // Slots below 14 read their extra bits from a reverse bit tree
                                    // at 688. Larger slots read fixed half-probability bits
                                    // inline, then 4 aligned bits from the tree at 802.
                                    if (distance < 14) {
                                        distance = decodeBitTree(base + 688 - distance - 1, directBits) + base;
                                    } else {
                                        long range = rangeValue;
                                        long code = codeValue;
                                        int direct = 0;
                                        for (int nBits = directBits - 4; nBits > 0; nBits--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            // Normalise once range drops below 2^24 by pulling in
                                            // the next input byte, the same way decodeBit does.
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | bitmapData[inPos++] & 0xFF;
                                            }
                                        }
                                        rangeValue = range;
                                        codeValue = code;
                                        distance = (direct << 4) + base + decodeBitTree(802, 4);
                                    }
                                }
                                // Distances are coded minus one, so rep0 is the true backward
                                // offset and is at least 1.
                                distance++;
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            // The shortest match is 2 bytes, so the decoded length is biased by 2.
                            matchLength += 2;
                            int nextPos;
                            while (true) {
                                previousByte = dataBufferE[outPos - rep0] & 0xFF;
                                byte[] output = dataBufferE;
                                nextPos = outPos + 1;
                                output[outPos] = (byte) previousByte;
                                matchLength--;
                                // The copy stops at outputSize even if the match would run
                                // further, so the output array is never overrun.
                                if (matchLength <= 0 || nextPos >= outputSize) {
                                    break;
                                }
                                outPos = nextPos;
                            }
                            outPos = nextPos;
                            afterMatch = 1;
                        }
                    }
                    probabilities = null;
                    bitmapData = null;
                    if (Settings.gcEnabled) {
                        System.gc();
                    }
                }
                // bytesRead is advanced by the packed size read, not by the unpacked size.
                bytesRead = dataSize + bytesRead;
                decompressed = dataBufferE;
                dataBufferE = null;
            } catch (Exception xe) {
            }
        } else {
            decompressed = new byte[dataSize];
            readFullyFromResource(decompressed, 0, decompressed.length);
        }
        return decompressed;
    }

    private static void finishData() {
        closeStream();
        // The pack buffer is released only for source 3; other sources keep their data.
        if (dataSource == 3) {
            packData = null;
        }
        if (Settings.gcEnabled) {
            System.gc();
        }
    }

    private static void setFlagBase(int flagBase) {
        cGame.flagBase = flagBase;
        // Values of 127 and up mark compressed data and keep only the remainder; for example, 130
        // leaves flagBase 3 with cachedMode on. cachedMode is never cleared here.
        if (Settings.hapticFeedback && cGame.flagBase >= 127) {
            cGame.flagBase -= 127;
            cachedMode = true;
        }
    }

    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {
            }
            dataStream = null;
        }
        // The read counter is reset even when no stream was open.
        bytesRead = 0;
    }

    private static void skipBytes(int n) {
        if (n != 0) {
            // The unbuffered path counts all n bytes up front. skip() may skip fewer bytes than
            // asked, so it loops on the remainder.
            if (Settings.bufferSize == 0 || dataSource == 3) {
                bytesRead += n;
                while (n > 0) {
                    long remaining = n;
                    try {
                        n = (int) (remaining - dataStream.skip(n));
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            }
            if (clearFlag == null) {
                clearFlag = new byte[Settings.bufferSize];
            }
            // The buffered path reads and discards in bufferSize pieces, reusing one scratch
            // array.
            for (; n > Settings.bufferSize; n -= Settings.bufferSize) {
                readFullyFromResource(clearFlag, 0, Settings.bufferSize);
            }
            if (n > 0) {
                readFullyFromResource(clearFlag, 0, n);
            }
        }
    }

    static String getRawString(int index) {
        // An index past the table yields an empty string rather than an exception.
        if (index >= dataBlocks.length) {
            return "";
        }
        String raw = "";
        try {
            raw = new String(dataBlocks[index], "UTF-8");
        } catch (Exception ignored) {
        }
        return raw;
    }

    private static void decodeAllStrings() {
        // In the chunked layout every chunk is turned into strings. In the flat layout all strings
        // are cached and the offsets and raw bytes are dropped, so later lookups depend on
        // stringCache.
        if (Settings.showHud) {
            for (int i = 0; i < Settings.cellCount; i++) {
                decodeChunk(i);
            }
        } else {
            String[] array = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                array[i] = getString(i);
            }
            stringCache = array;
            intScratch = null;
            dataBuffer = null;
            if (Settings.gcEnabled) {
                System.gc();
            }
        }
    }

    private static String getString(int index) {
        if (!Settings.showHud) {
            if (!Settings.showMenu || stringCache == null) {
                String result = null;
                try {
                    // The offset table holds one more entry than there are strings. Each length is
                    // the gap to the next offset, and a zero length returns null.
                    int len = intScratch[index + 1] - intScratch[index];
                    if (len != 0) {
                        if (Settings.showIntro) {
                            result = !charset.equals("UTF-8")
                                    ? new String(dataBuffer, intScratch[index], len, charset)
                                    : decodeUtf8(dataBuffer, intScratch[index], len);
                        } else {
                            result = new String(dataBuffer, intScratch[index], len, charset);
                        }
                    }
                } catch (Exception ignored) {
                }
                return result;
            }
            return stringCache[index];
        }

        // The high bits pick the chunk and the low maxCombo bits pick the string within it. With
        // maxCombo 4, index 37 is chunk 2, string 5.
        int chunkIndex = index >> Settings.maxCombo;
        int stringIndex = index & ((1 << Settings.maxCombo) - 1);

        if (!Settings.showMenu || chunkNames == null || chunkNames[chunkIndex] == null) {
            String result = null;
            try {
                int len = chunkOffsets[chunkIndex][stringIndex + 1] - chunkOffsets[chunkIndex][stringIndex];
                if (len == 0) {
                    result = null;
                } else if (Settings.showIntro) {
                    result = !charset.equals("UTF-8")
                            ? new String(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len, charset)
                            : decodeUtf8(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len);
                } else {
                    result = new String(chunkBytes[chunkIndex], chunkOffsets[chunkIndex][stringIndex], len, charset);
                }
            } catch (Exception ignored) {
            }
            return result;
        }
        return chunkNames[chunkIndex][stringIndex];

    }

    private static void clearStrings() {
        if (Settings.showHud) {
            for (int i = 0; i < Settings.cellCount; i++) {
                clearChunk(i);
            }
        } else {
            if (stringCache != null) {
                for (int i = 0; i < stringCount; i++) {
                    stringCache[i] = null;
                }
                stringCache = null;
            }
            intScratch = null;
            dataBuffer = null;
            stringCount = 0;
        }
    }

    private static void closeResource() {
        if (archive != null) {
            try {
                if (false) {
                    throw (SoundException) null;
                }
                archive.release();
            } catch (SoundException ignored) {
            }
            archive = null;
        }
    }

    private static void decodeChunk(int chunkIndex) {
        if (!Settings.showHud || chunkCounts[chunkIndex] == 0) {
            return;
        }
        String[] names = new String[chunkCounts[chunkIndex]];
        for (int i = 0; i < chunkCounts[chunkIndex]; i++) {
            names[i] = getString((chunkIndex << Settings.maxCombo) + i);
        }
        // Once names are built, the chunk's offsets and bytes are released; chunkCounts is kept
        // for later clearing.
        chunkNames[chunkIndex] = names;
        chunkOffsets[chunkIndex] = null;
        chunkBytes[chunkIndex] = null;
        if (Settings.gcEnabled) {
            System.gc();
        }
    }

    private static void clearChunk(int chunkIndex) {
        int chunkSlot = 0;
        if (!Settings.showHud || chunkIds == null) {
            return;
        }
        // chunkIds maps a chunk index to its slot, and -1 marks an empty slot; the slot is reset
        // to -1 on exit.
        chunkSlot = chunkIds[chunkIndex];
        if (chunkSlot == -1) {
            return;
        }
        if (Settings.showMenu && chunkNames[chunkSlot] != null) {
            for (int i = 0; i < chunkCounts[chunkSlot]; i++) {
                chunkNames[chunkSlot][i] = null;
            }
            chunkNames[chunkSlot] = null;
        }
        chunkOffsets[chunkSlot] = null;
        chunkBytes[chunkSlot] = null;
        chunkCounts[chunkSlot] = 0;
        chunkIds[chunkIndex] = -1;
    }

    private static boolean isInitialized() {
        return initialized != 0;
    }

    /**
     * Only effects 9, 12 and 14 have reset values, and each is applied only when its setting is
     * on.
     */
    private static void resetEffect(int effect) {
        switch (effect) {
            case 9:
                if (Settings.mixerOn) {
                    effectParams[9][1] = -1;
                    effectParams[9][0] = -1;
                    effectParams[9][2] = 0;
                }
                break;
            case 12:
                if (Settings.stereoPan) {
                    effectParams[12][1] = 255;
                    effectParams[12][0] = -1;
                }
                break;
            case 14:
                if (Settings.darkBackground) {
                    effectParams[14][0] = -16777216;
                }
                break;
            default:
                break;
        }
    }

    private static boolean isSecondMode(int slot) {
        // With modes disabled the result is always false. With more than one slot each slot has
        // its own mode; otherwise the shared mode applies.
        return Settings.modesEnabled ? Settings.slotCount > 1 ? slotModes[slot] == 2 : sharedMode == 2 : false;
    }

    private static boolean isThirdMode(int slot) {
        return Settings.modesEnabled ? Settings.slotCount > 1 ? slotModes[slot] == 3 : sharedMode == 3 : false;
    }

    private static int countFlags() {
        int tot = 0;
        // Only the first 44 entries are checked, counting those with bit 0 set.
        for (int i = 0; i < 44; i++) {
            if ((spriteFlags[i] & 1) != 0) {
                tot++;
            }
        }
        return tot;
    }

    private static int measure(int xp, int base) {
        int levelIndex = splitLevelCounts(0, true)[0];
        int costIndex = splitLevelCounts(base, true)[0];
        // The second stage's value is added only when base is non-zero; 2000 is always added.
        return UpgradeTable.stages[0][levelIndex][1] + (base == 0 ? 0 : UpgradeTable.stages[1][costIndex][1]) + 2000;
    }

    static final int sizeOf(GameObject obj, boolean flag) {
        return obj.getSize();
    }

    private static int readInt(InputStream stream) throws IOException {
        // Little-endian, with bytes read in argument order: 01 02 03 04 gives 0x04030201.
        return (readByte(stream) & 0xFF) + ((readByte(stream) & 0xFF) << 8) + ((readByte(stream) & 0xFF) << 16) + ((readByte(stream) & 0xFF) << 24);
    }

    /**
     * Big-endian, unlike readInt: 01 02 03 04 gives 0x01020304.
     */
    private static int readIntAt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }

    private static String decodeUtf8(byte[] src, int srcPos, int srcLen) {
        // Each decoded sequence yields one char from at least one byte, so srcLen chars is always
        // enough.
        char[] buf = new char[srcLen];
        int outPos = 0;
        int srcEnd = srcPos + srcLen;
        while (srcPos < srcEnd) {
            if ((src[srcPos] & 0x80) == 0) {
                buf[outPos++] = (char) (src[srcPos] & 0xFF);
                srcPos++;
            } else if ((src[srcPos] & 0xE0) == 0xE0 && srcPos + 2 < srcEnd
                    && (src[srcPos + 1] & 0xC0) == 0x80 && (src[srcPos + 2] & 0xC0) == 0x80) {
                buf[outPos++] = (char) (((src[srcPos] & 0x0F) << 12) | ((src[srcPos + 1] & 0x3F) << 6) | (src[srcPos + 2] & 0x3F));
                srcPos += 3;
            } else if ((src[srcPos] & 0xC0) == 0xC0 && srcPos + 1 < srcEnd
                    && (src[srcPos + 1] & 0xC0) == 0x80) {
                buf[outPos++] = (char) (((src[srcPos] & 0x1F) << 6) | (src[srcPos + 1] & 0x3F));
                srcPos += 2;
            } else {
                return "";
            }
        }
        return new String(buf, 0, outPos);
    }

    static void showScore() {
        // A score of zero or below hides both the sprite and the tile instead of showing the
        // number.
        if (bestScore > 0) {
            setSpriteFlag(2, 38, true);
            setTileFlag(2, 39, true);
            setStringEntry(2, 39, "" + bestScore);
        } else {
            setSpriteFlag(2, 38, false);
            setTileFlag(2, 39, false);
        }

    }

    public static void refresh(int state) {
        // Sound channel 1 is played only while paused2 is set.
        if (paused2) {
            playSoundChannel(1, state, false);
        }
    }
}
