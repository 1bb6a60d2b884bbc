/*
 * Parses one packed sprite or font blob into arrays of palettes, indexed images, frames,
 * animations and glyphs, and draws from them. Images are coloured with the current palette, turned
 * and mirrored, then cached as Image objects keyed by image, palette and flags; changing a palette
 * or the data clears that cache. Text drawing walks each line glyph by glyph, switches palette at
 * escapes and places lines by the anchor bits, while wrapText works out line breaks that
 * drawWrapped later draws. The static buffers are shared scratch space for callers' pixel effects.
 */
package com.bribetec.android.CrazyHippoPro.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A sprite or bitmap font read from a pack chunk or a font file. All numbers are little-endian:
 * <pre>
 * u8 palette count P, u8 colours per palette C, then P*C u32 ARGB colours
 * u16 image count, per image: u16 w, u16 h, w*h u8 colour indices
 * u16 frame count, per frame: u16 image (0xFFFF = nothing drawn), s16 x, s16 y
 *     (the image's top-left corner relative to the point the frame is drawn at)
 * u16 animation count, per animation: u16 n, then n * (u16 frame, u8 duration)
 * u8 1 when a font follows, else 0; the font: u8 line height, u8 line spacing,
 *     u16 default frame, u8 default width, u16 n, then n * (u16 char, u16 frame, u8 width)
 * </pre>
 * Draw flags: 1 mirrors left-right, 2 top-bottom, 4 turns a quarter clockwise (before mirroring).
 * In text, a backslash and a digit switch to that palette; '\n' starts a new line.
 */
final class Sprite {
    /** Width found by the last measure call. */
    static int measuredWidth;
    /** A column of pixels for one-pixel-wide draws. */
    static int[] scratchPixels = new int[Settings.screenHeight];
    /**
     * Shared by every Sprite and made on first use, so pixels one caller writes there may be
     * overwritten by the next.
     */
    private static int[] lineBuffer;
    private static int[] screenBuffer;
    private static int[] effectBuffer;

    /** The loaded palettes by number (load loads all stored ones); null while one is not loaded. */
    int[][] palette;
    private int[][] colors;
    private int[] imageWidth;
    private int[] imageHeight;
    private byte[][] pixels;
    private int[] frameImage;
    private int[] frameX;
    private int[] frameY;
    private int[][] animFrames;
    private int[][] animDurations;
    private int[] glyphChars;
    private int[] glyphFrames;
    private int[] glyphWidths;
    private int defaultGlyph;
    private int defaultWidth;
    private int lineHeight;
    private int lineSpacing;
    /**
     * Coloured, transformed images keyed as image << 8 | palette << 3 | flags & 7.
     */
    private final HashMap<Integer, Image> images = new HashMap<Integer, Image>();
    private int currentPalette;
    private int animation;
    private int clip = -1;
    private boolean flipped;
    /** Kept as the callers set them; drawing does not depend on them. */
    private int group = -1;
    private int style;
    private int capacity;
    private boolean outline;

    Sprite() {
    }

    /** Reads the whole font file at path, which has the chunk format. */
    void load(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A missing asset or a read error returns before load(byte[], int), leaving the sprite as
        // it was.
        try (InputStream in = ResourceLoader.getResourceAsStream(path)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        catch (Exception e) {
            return;
        }
        load(out.toByteArray(), 0);
    }

    void load(byte[] data, int off) {
        // p is a one-element cursor that u8 and u16 move forward, so each read goes on from where
        // the last one ended.
        int[] p = {off};
        int count = u8(data, p);
        int size = u8(data, p);
        colors = new int[count][size];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < size; c++) {
                // A u32 colour is read as two little-endian u16 halves: bytes 11 22 33 44 give
                // 0x44332211.
                colors[i][c] = u16(data, p) | u16(data, p) << 16;
            }
        }
        // Sixteen palette slots always exist; slots past the stored palettes start empty until
        // setPalette or addLayer fills them.
        palette = new int[16][];
        System.arraycopy(colors, 0, palette, 0, colors.length);
        count = u16(data, p);
        imageWidth = new int[count];
        imageHeight = new int[count];
        pixels = new byte[count][];
        for (int i = 0; i < count; i++) {
            imageWidth[i] = u16(data, p);
            imageHeight[i] = u16(data, p);
            pixels[i] = new byte[imageWidth[i] * imageHeight[i]];
            // Indices are copied straight from data, one byte per pixel, row by row.
            System.arraycopy(data, p[0], pixels[i], 0, pixels[i].length);
            p[0] += pixels[i].length;
        }
        count = u16(data, p);
        frameImage = new int[count];
        frameX = new int[count];
        frameY = new int[count];
        for (int i = 0; i < count; i++) {
            frameImage[i] = u16(data, p);
            // The cast to short makes offsets signed: 0xFFF6 becomes -10.
            frameX[i] = (short) u16(data, p);
            frameY[i] = (short) u16(data, p);
        }
        count = u16(data, p);
        animFrames = new int[count][];
        animDurations = new int[count][];
        for (int i = 0; i < count; i++) {
            int n = u16(data, p);
            animFrames[i] = new int[n];
            animDurations[i] = new int[n];
            for (int k = 0; k < n; k++) {
                animFrames[i][k] = u16(data, p);
                animDurations[i][k] = u8(data, p);
            }
        }
        if (u8(data, p) == 1) {
            lineHeight = u8(data, p);
            lineSpacing = u8(data, p);
            defaultGlyph = u16(data, p);
            defaultWidth = u8(data, p);
            count = u16(data, p);
            glyphChars = new int[count];
            glyphFrames = new int[count];
            glyphWidths = new int[count];
            for (int i = 0; i < count; i++) {
                glyphChars[i] = u16(data, p);
                glyphFrames[i] = u16(data, p);
                glyphWidths[i] = u8(data, p);
            }
        }
        // Cached images were built from the previous data, so they are dropped.
        images.clear();
    }

    private static int u8(byte[] data, int[] p) {
        return data[p[0]++] & 0xff;
    }

    private static int u16(byte[] data, int[] p) {
        return u8(data, p) | u8(data, p) << 8;
    }

    /**
     * Drawing needs a new load after this, because palette and pixels are null.
     */
    void release() {
        palette = null;
        colors = null;
        pixels = null;
        images.clear();
    }

    // ===== Palettes and layers =====

    int getPalette() {
        return currentPalette;
    }

    /** Draws with palette pal from now on; one that is not loaded draws as palette 0. */
    void setPalette(int pal) {
        currentPalette = pal;
    }

    /** Loads palette pal from the stored palette src, or unloads it when src is -1. */
    void setPalette(int pal, int src) {
        // Cached images may hold the old colours of slot pal, so the cache is emptied.
        palette[pal] = src < 0 ? null : colors[src];
        images.clear();
    }

    /** Makes colours the only loaded palette, number 0. */
    void setPalette(int[] colours) {
        palette = new int[16][];
        palette[0] = colours;
        images.clear();
    }

    /** Loads palette pal again: the stored one of that number, or past those the stored palette src. */
    void addLayer(int pal, int src, int unusedA, int unusedB) {
        palette[pal] = pal < colors.length ? colors[pal] : colors[src];
    }

    boolean isActive(int pal) {
        return palette != null && palette[pal] != null;
    }

    /** Whether palette pal is loaded for the mirrored use asked for by setFlipped. */
    boolean isAltActive(int pal) {
        return flipped && isActive(pal);
    }

    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    void setOutline(boolean outline) {
        this.outline = outline;
    }

    void setGroup(int group) {
        this.group = group;
    }

    void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    int getClip() {
        return clip;
    }

    void setClip(int clip) {
        this.clip = clip;
    }

    /** The animation the plain frame draws take their frame from; 0 or less means none. */
    int getFrame() {
        return animation;
    }

    void setFrame(int animation) {
        this.animation = animation;
    }

    // ===== Frames and animations =====

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    int getDuration(int anim, int frame) {
        return animDurations[anim][frame];
    }

    /**
     * Like paintFrame and the first draw overload: while setFrame holds a positive animation,
     * frame is a step in it; otherwise frame is a frame number.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, animation > 0 ? animation : -1, frame, x, y, flags, unusedA, unusedB);
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, animation > 0 ? animation : -1, frame, x, y, flags, unusedA, unusedB);
    }

    void draw(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, animation > 0 ? animation : -1, frame, x, y, flags, unusedA, unusedB);
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, anim, frame, x, y, flags, unusedA, unusedB);
    }

    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, anim, frame, x, y, flags, unusedA, unusedB);
    }

    void paintAnimationFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        paintAnimFrame(g, anim, frame, x, y, flags, unusedA, unusedB);
    }

    /**
     * Draws frame number frame of animation anim, or frame number frame itself when anim is
     * negative, with its origin at (x, y).
     */
    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        // Example: with animFrames[2] = {5, 7}, anim 2 and frame 1 draw frame 7, while anim -1 and
        // frame 1 draw frame 1.
        int f = anim < 0 ? frame : animFrames[anim][frame];
        int[] r = frameRect(f, flags);
        // An empty frame (image 0xFFFF) gets a zero rect and draws nothing; the rect's corner is
        // already turned and mirrored, so anchor 0 places the image's top-left there.
        if (r[2] > 0) {
            g.drawImage(image(frameImage[f], flags), x + r[0], y + r[1], 0);
        }
    }

    /** Left, top, width and height of frame f relative to its origin, after the flags. */
    private int[] frameRect(int f, int flags) {
        int img = frameImage[f];
        if (img == 0xffff) {
            return new int[4];
        }
        int l = frameX[f];
        int t = frameY[f];
        int w = imageWidth[img];
        int h = imageHeight[img];
        // A clockwise quarter turn sends (px, py) to (-py, px): a frame at l 2, t 3, 10 by 4
        // becomes l -7, t 2, 4 by 10.
        if ((flags & 4) != 0) {
            int left = -(t + h);
            t = l;
            l = left;
            int n = w;
            w = h;
            h = n;
        }
        // Mirroring flips the box about the origin: l 2 with w 10 becomes l -12.
        if ((flags & 1) != 0) {
            l = -(l + w);
        }
        if ((flags & 2) != 0) {
            t = -(t + h);
        }
        return new int[] {l, t, w, h};
    }

    private Image image(int img, int flags) {
        // A number outside 0 to 15 draws as palette 0, the same as a slot that is not loaded.
        int pal = currentPalette >= 0 && currentPalette < 16 && palette[currentPalette] != null ? currentPalette : 0;
        // Example key: image 3, palette 2, flags 5 gives 768 | 16 | 5 = 789.
        Integer key = (img << 8) | (pal << 3) | (flags & 7);
        Image image = images.get(key);
        if (image == null) {
            int w = imageWidth[img];
            int h = imageHeight[img];
            byte[] src = pixels[img];
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                // Each index byte is read unsigned and looked up in the chosen palette.
                rgb[i] = palette[pal][src[i] & 0xff];
            }
            // A turned image is built h wide and w high, which matches the width and height
            // frameRect reports.
            if ((flags & 4) != 0) {
                rgb = transform(rgb, h, w, flags, null);
                image = Image.create(rgb, h, w, true);
            }
            else {
                rgb = transform(rgb, w, h, flags, null);
                image = Image.create(rgb, w, h, true);
            }
            images.put(key, image);
        }
        return image;
    }

    /** out gets left, top, right and bottom (right and bottom exclusive) of frame drawn at (x, y). */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags, boolean unused) {
        int[] r = frameRect(frame, flags);
        out[0] = x + r[0];
        out[1] = y + r[1];
        out[2] = x + r[0] + r[2];
        out[3] = y + r[1] + r[3];
    }

    /** out gets left, top, width and height of frame number frame of anim, relative to its origin. */
    void getFrameRect(int anim, int frame, int unused, int[] out, int flags, boolean unusedB) {
        // frame is a step in anim and is looked up there before the rect is taken.
        System.arraycopy(frameRect(animFrames[anim][frame], flags), 0, out, 0, 4);
    }

    /** out gets left, top, right and bottom of frame number frame of anim drawn at (x, y). */
    void getAnimRect(int[] out, int anim, int frame, int x, int y, int flags) {
        getFrameBounds(out, animFrames[anim][frame], x, y, flags, false);
    }

    // ===== Font =====

    void setColor(int pal) {
        currentPalette = pal;
    }

    void setStyle(int style) {
        this.style = style;
    }

    int getHeight() {
        return lineHeight;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    /** Width of a character without a glyph of its own, which is also the width of a padding space. */
    int getCharWidth() {
        return defaultWidth;
    }

    int charWidth(int ch) {
        int i = glyph(ch);
        return i < 0 ? defaultWidth : glyphWidths[i];
    }

    private int glyph(int ch) {
        // glyphChars must be sorted ascending for the binary search; a negative result means the
        // character has no glyph.
        return Arrays.binarySearch(glyphChars, ch);
    }

    /** Moves measuredWidth on by width, for something drawn after the measured text. */
    void advance(int width) {
        measuredWidth += width;
    }

    /** Sets measuredWidth to the width of the widest line of s; the second text is not used. */
    void measure(String s, String unused) {
        int widest = 0;
        int start = 0;
        // Running i up to s.length() treats the end of the string as a last line break, so the
        // final line is measured too; "ab\ncde" with 8-wide glyphs gives 24.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                widest = Math.max(widest, width(s, start, i));
                start = i + 1;
            }
        }
        measuredWidth = widest;
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            // A backslash and digit switch palette and take no width, so both characters are
            // skipped.
            if (isEscape(s, i)) {
                i++;
            }
            else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    private static boolean isEscape(String s, int i) {
        // A backslash at the very end or before a non-digit counts as an ordinary character.
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    void draw(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        // Escapes inside the text change currentPalette; it is put back afterwards, so the call
        // leaves the sprite's palette as it found it.
        int saved = currentPalette;
        y = top(y, lines, anchor);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawLine(g, s, start, i, x, y, anchor);
                y += lineHeight + lineSpacing;
                start = i + 1;
            }
        }
        currentPalette = saved;
    }

    private int top(int y, int lines, int anchor) {
        // Spacing counts only between lines: 3 lines of height 10 with spacing 2 are 34 high, so
        // VCENTER at y 100 starts at 83.
        int h = lines * (lineHeight + lineSpacing) - lineSpacing;
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }

    /** Draws s from start to end as one line; a palette escape stays in force after it. */
    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        int w = width(s, start, end);
        // Each line is placed across by its own width, so centred lines of different lengths all
        // stay centred.
        x = (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i)) {
                // The digit after the backslash becomes the palette number, so "\3" selects
                // palette 3.
                currentPalette = s.charAt(++i) - '0';
                continue;
            }
            int k = glyph(s.charAt(i));
            // A character without a glyph draws defaultGlyph; frame 0xFFFF draws nothing but still
            // moves x on by the width.
            int frame = k < 0 ? defaultGlyph : glyphFrames[k];
            if (frame != 0xffff) {
                paintAnimFrame(g, -1, frame, x, y, 0, 0, 0);
            }
            x += k < 0 ? defaultWidth : glyphWidths[k];
        }
    }

    /**
     * Splits s into lines no wider than width, at spaces where it can, and always at '\n'. The
     * result holds the line count, then per line its end index in s (exclusive) and its width,
     * so [2 * count] is the last line's width.
     */
    short[] wrapText(String s, int width, boolean unused) {
        // Sized for the worst case of one line per character plus one, then trimmed to the real
        // count before returning.
        short[] out = new short[1 + 2 * (s.length() + 1)];
        int n = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i <= s.length(); i++) {
            int end = -1;
            if (i == s.length() || s.charAt(i) == '\n') {
                end = i;
            }
            else if (s.charAt(i) == ' ') {
                space = i;
            }
            else if (i > start && width(s, start, i + 1) > width) {
                end = space > start ? space : i;
            }
            if (end >= 0) {
                out[2 * n + 1] = (short) end;
                out[2 * n + 2] = (short) width(s, start, end);
                n++;
                // The space or newline at the break is skipped, and i is set so the loop resumes
                // at the new start.
                start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
                i = start - 1;
                space = -1;
                if (end == s.length()) {
                    break;
                }
            }
        }
        // Example: "ab cd" with every character 8 wide and width 30 breaks at the space and
        // returns {2, 2, 16, 5, 16}.
        out[0] = (short) n;
        short[] lines = new short[1 + 2 * n];
        System.arraycopy(out, 0, lines, 0, lines.length);
        return lines;
    }

    /**
     * Draws the lines wrapText found in s, from line first on, count of them (-1 for all), each
     * placed across by the anchor and the block placed down by it. Escapes in earlier lines apply.
     */
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor,
                     int unusedA, boolean unusedB) {
        int last = count < 0 ? lines[0] : Math.min(lines[0], first + count);
        int saved = currentPalette;
        // The block is anchored by the number of lines actually drawn, not by all the lines.
        y = top(y, last - first, anchor);
        int start = 0;
        for (int k = 0; k < last; k++) {
            int end = lines[2 * k + 1];
            if (k >= first) {
                drawLine(g, s, start, end, x, y, anchor);
                y += lineHeight + lineSpacing;
            }
            else {
                // Skipped lines are scanned only for escapes, so the palette in force at line
                // first is the one drawing from the start would give.
                for (int i = start; i < end; i++) {
                    if (isEscape(s, i)) {
                        currentPalette = s.charAt(++i) - '0';
                    }
                }
            }
            // Works out each line's start the same way wrapText moved past a break.
            start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        currentPalette = saved;
    }

    // ===== Pixel helpers =====

    /**
     * A copy of src turned and mirrored by flags, w by h as drawn (a quarter turn takes a source
     * h wide and w high), written to dst when that is given.
     */
    static int[] transform(int[] src, int w, int h, int flags, int[] dst) {
        // Each output pixel first gets fx and fy from the mirror flags; with flag 4 it then reads
        // row w - 1 - fx, column fy of the h-wide source, which is a clockwise quarter turn.
        int[] out = dst != null ? dst : new int[w * h];
        for (int oy = 0; oy < h; oy++) {
            int fy = (flags & 2) != 0 ? h - 1 - oy : oy;
            for (int ox = 0; ox < w; ox++) {
                int fx = (flags & 1) != 0 ? w - 1 - ox : ox;
                out[oy * w + ox] = src[(flags & 4) != 0 ? (w - 1 - fx) * h + fy : fy * w + fx];
            }
        }
        return out;
    }

    static int[] transformRGB(int[] src, int w, int h, int flags, int[] dst) {
        return transform(src, w, h, flags, dst);
    }

    /** A shared buffer of at least w * h pixels for an effect to write into. */
    static int[] transform(int[] src, int w, int h) {
        // The buffer only grows and src is not read, so the caller gets whatever pixels the last
        // effect left there.
        if (effectBuffer == null || effectBuffer.length < w * h) {
            effectBuffer = new int[w * h];
        }
        return effectBuffer;
    }

    /** buf itself, or without one a shared buffer the size of the screen. */
    static int[] allocBuffer(int[] buf) {
        if (buf != null) {
            return buf;
        }
        if (screenBuffer == null) {
            // Made once, on first use, from the Settings screen size, and then reused by every
            // caller that passes no buffer.
            screenBuffer = new int[Settings.screenWidth * Settings.screenHeight];
        }
        return screenBuffer;
    }

    /** buf itself, or without one a shared buffer one screen line long. */
    static int[] scratchBuffer(int[] buf) {
        if (buf != null) {
            return buf;
        }
        if (lineBuffer == null) {
            lineBuffer = new int[Settings.screenWidth];
        }
        return lineBuffer;
    }
}
