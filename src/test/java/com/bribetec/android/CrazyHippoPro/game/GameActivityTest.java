/*
 * Launches GameActivity on Robolectric's default screen and checks it end to end: that the game
 * thread's frames reach the view, and that a touch on the view arrives scaled to the game's
 * 800x480 coordinates. Painting is detected by drawing the view into a bitmap until some pixel is
 * nonzero. The touch is sent at three quarters of the view's size and read back from cGame's
 * pointer fields.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * GameActivity started as the start does: the game thread paints frames that the view shows, and
 * a touch reaches the game in game pixels. The screen here is Robolectric's default, not 800x480,
 * so the touch is scaled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {

    @Test
    public void framesArePaintedAndTouchesArriveInGamePixels() throws Exception {
        // Every data source reports a 1 s clip, the same setup GameDriver.start uses.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        View view = c.get().host.view;

        boolean painted = false;
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s, sleeping so the game thread can run and idling the
        // paused main looper along with it.
        while (!painted && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bmp));
            int[] px = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            // A fully transparent black pixel is 0, so any other value means something was drawn.
            for (int p : px) {
                painted |= p != 0;
            }
        }
        assertTrue("no frame painted on the view", painted);

        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                view.getWidth() * 0.75f, view.getHeight() * 0.75f, 0));
        // Three quarters of the 800x480 game screen is (600, 360) whatever the view's size; a
        // delta of 1 allows for rounding in the scaling.
        assertEquals(600, cGame.pointerX, 1);
        assertEquals(360, cGame.pointerY, 1);
        // Releases the pointer before the activity is torn down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP,
                view.getWidth() * 0.75f, view.getHeight() * 0.75f, 0));
        c.pause().stop().destroy();
    }
}
