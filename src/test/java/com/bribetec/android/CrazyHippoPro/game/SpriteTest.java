/*
 * Checks Sprite against the real game assets under Robolectric with native graphics. The font is
 * loaded, measured, wrapped and drawn into an Image, and a raw chunk is cut out of the pack bytes
 * and drawn. Each drawn result is checked by reading single pixels back through getRGB and
 * comparing them with exact ARGB values.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The font file and a sprite chunk of the sprite pack, read and drawn by Sprite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {

    @Before
    public void setUp() {
        // Set before every test because the loads that follow go through ResourceLoader, which
        // keeps this context in a static field.
        ResourceLoader.context = RuntimeEnvironment.getApplication();
    }

    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        // Reads a 1 x 1 area at (x, y) into p, so p[0] is that one pixel as ARGB.
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void fontMeasuresWrapsAndDrawsText() {
        Sprite font = new Sprite();
        font.load("/480_800/FLSC");
        font.measure("T586", null);
        // measure returns nothing and leaves its result in the static Sprite.measuredWidth, so the
        // field is read right after the call.
        assertEquals(32, Sprite.measuredWidth);
        // escapes take no room; "T1 T22" wraps at the space when 40 pixels are allowed
        short[] lines = font.wrapText("\\6T1 T22", 40, true);
        assertArrayEquals(new short[] {2, 4, 16, 8, 24}, lines);

        Image img = Image.create(100, 60);
        Graphics g = img.getGraphics();
        font.setPalette(3);
        // centred on x 50: "AB\\6C" is 24 wide, so it starts at 38; one line of 16 centred on y 30
        font.drawString(g, "AB\\6C", 50, 30, 1 | 2);
        // Pixel 39 lies in A, drawn with palette 3, and pixel 55 lies in C, drawn after the
        // escape, so the two colours show the palette changing partway through the string.
        assertEquals(0xFFE03030, pixel(img, 39, 24));
        // Column 38 keeps the white of the fresh image.
        assertEquals(0xFFFFFFFF, pixel(img, 38, 24));
        assertEquals(0xFFF0E020, pixel(img, 55, 24));
        // the escape lasts for the call only
        assertEquals(3, font.getPalette());
    }

    @Test
    public void packChunkFrameDrawsAtItsPlace() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole pack is copied into memory because the offsets read below index into the full
        // byte array.
        try (InputStream in = ResourceLoader.getResourceAsStream("/480_800/5")) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        byte[] pack = out.toByteArray();
        // one block: 3 shorts, then the offsets; chunk 42 is stored raw (flag 0)
        int at = 6 + 4 * 42;
        // Each entry is 4 bytes with a 3-byte little-endian offset, so chunk 42's entry starts at
        // 6 + 168 = 174.
        int offset = pack[at] & 0xff | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16;
        // The flag byte comes first, so the Sprite data starts one byte after the offset.
        assertEquals(0, pack[offset]);
        Sprite s = new Sprite();
        s.load(pack, offset + 1);
        assertEquals(4, s.getFrameCount(116));

        Image img = Image.create(100, 100);
        s.drawFrame(img.getGraphics(), 0, 50, 40, 0, 0, 0);
        // a 16 x 16 frame centred on (50, 40): border at 42..57, fill inside
        assertEquals(0xFFFFFFFF, pixel(img, 41, 32));
        assertEquals(0xFF202020, pixel(img, 42, 32));
        assertEquals(0xFF202020, pixel(img, 57, 47));
        assertEquals(0xFFFFFFFF, pixel(img, 58, 48));
        int[] r = new int[4];
        s.getFrameBounds(r, 0, 50, 40, 0, false);
        // Bounds are left, top, right, bottom with right and bottom exclusive: the last border
        // pixels are 57 and 47, so right is 58 and bottom is 48.
        assertArrayEquals(new int[] {42, 32, 58, 48}, r);
    }
}
