/*
 * Exercises cGame's static drawing helpers on an off-screen Image and the sound path through
 * SoundPlayer. The drawing tests paint into a fresh Image and read single pixels back. The
 * gradient-cell test swaps cGame's cellData and graphics fields for its own one-cell table and
 * Graphics, calls the private applyCellEffect by reflection, and restores both fields in finally.
 * The sound test boots the game so its clips load, starts sounds on two channels and advances the
 * main looper's clock.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/** cGame's clip and line helpers on a Bitmap, and the boot's clips played through ClipPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DrawingSoundTest {

    /**
     * Reads one pixel as ARGB through getRGB, using a one-pixel region with a scan length of 1.
     */
    private static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    @Test
    public void lineIsCutToTheClipUntilTheClipIsPutBack() {
        Image img = Image.create(100, 40);
        // a new image is white
        Graphics g = img.getGraphics();
        g.setColor(0xFF0000);
        // the health bar's way: clip to the bar, draw, then clip to the whole screen again
        cGame.setClip(g, 10, 5, 20, 10);
        // The line spans the whole width, but only x 10..29 (a clip starting at 10, 20 wide) gets
        // painted; x 9 and x 30 stay white.
        cGame.drawLine(g, 0, 8, 99, 8);
        assertEquals(0xFFFFFFFF, pixel(img, 9, 8));
        assertEquals(0xFFFF0000, pixel(img, 10, 8));
        assertEquals(0xFFFF0000, pixel(img, 29, 8));
        assertEquals(0xFFFFFFFF, pixel(img, 30, 8));
        // With the clip back to the whole image, a vertical line at x 50 reaches y 30, which lies
        // outside the old clip's rows 5..14.
        cGame.setClip(g, 0, 0, 100, 40);
        cGame.drawLine(g, 50, 0, 50, 39);
        assertEquals(0xFFFF0000, pixel(img, 50, 30));
    }

    @Test
    public void aGradientOnePixelAcrossIsDrawnInItsStartColour() throws Exception {
        Image img = Image.create(100, 40);
        Graphics g = img.getGraphics();
        // opaque: red to blue, right to left, over a strip one pixel wide
        cGame.drawGradientStrip(g, 10, 5, 1, 20, 0xFF0000, 0x0000FF, 4);
        assertEquals(0xFFFF0000, pixel(img, 10, 10));
        // translucent: a gradient cell (type 105) one pixel wide, the same way, from half-clear blue
        short[] cell = new short[17];
        cell[0] = 105;
        cell[2] = 30;
        cell[3] = 5;
        cell[5] = 1;
        cell[6] = 20;
        cell[7] = 1;
        cell[8] = 2;
        cell[9] = 255;
        cell[10] = 255;
        cell[13] = 128;
        cell[16] = 255;
        Object cells = GameDriver.get("cellData");
        Object graphics = GameDriver.get("graphics");
        // applyCellEffect takes neither a table nor a Graphics argument, so both are swapped in
        // through cGame's statics and put back in finally even if the call throws.
        GameDriver.set("cellData", new short[][][]{{cell}});
        GameDriver.set("graphics", g);
        try {
            Method draw = cGame.class.getDeclaredMethod("applyCellEffect", int.class, int.class, int.class, int.class, boolean.class);
            draw.setAccessible(true);
            draw.invoke(null, 0, 0, 0, 0, false);
        }
        finally {
            GameDriver.set("cellData", cells);
            GameDriver.set("graphics", graphics);
        }
        // Half-clear blue over white blends to 0xFF7F7FFF: red and green fall to about 255 * (1 -
        // 128/255) = 127, and blue stays full.
        assertEquals(0xFF7F7FFF, pixel(img, 30, 10));
    }

    @Test
    public void bootLoadsTheClipsAndAStartedSoundPlays() throws Exception {
        // clips a test before may have loaded must not count as this boot's
        for (int slot = 0; slot < 13; slot++) {
            // Unloads all 13 slots so that hasData(12) below can only become true through this
            // boot.
            SoundPlayer.unload(slot);
        }
        GameDriver d = GameDriver.start();
        // Slot 12, the last, holding data is taken as the sign that all 13 clips are loaded.
        d.waitUntil("the boot loading the 13 clips", 30000, () -> SoundPlayer.hasData(12));
        // what cGame's playSoundChannel sends for a looping sound on channel 1
        SoundPlayer.playSound(1, 3, 0, 100, 0);
        d.waitUntil("a ClipPlayer started on channel 1", 5000, () -> SoundPlayer.isPlaying(1));
        // and a sound played once on channel 2
        SoundPlayer.playSound(2, 4, 1, 100, 0);
        d.waitUntil("a ClipPlayer started on channel 2", 5000, () -> SoundPlayer.isPlaying(2));
        // twelve passes of the 1 s clips: the loop goes on, the single sound ends, and the loop's
        // playback events do not pile up in the main looper's queue
        for (int s = 0; s < 12; s++) {
            // Each pass moves the looper's clock by 1 s, the length GameDriver.start gives every
            // clip, so 12 passes cover 12 clip lengths.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(SoundPlayer.isPlaying(1));
        assertFalse(SoundPlayer.isPlaying(2));
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        assertTrue("main looper queue " + queue.internalGetSize(), queue.internalGetSize() < 50);
        // Finished here directly, since this class has no tearDown.
        d.finish();
    }
}
