package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helper: drives GameActivity as the start does (game thread running, main looper idled
 * alongside), taps in game pixels, waits for game state and writes screenshots.
 * Use it from tests annotated with @RunWith(RobolectricTestRunner.class),
 * @GraphicsMode(NATIVE) and @Config(qualifiers = "w800dp-h480dp-land-mdpi").
 */
final class GameDriver {
    final ActivityController<GameActivity> controller;
    final GameActivity activity;
    final View view;

    private GameDriver(ActivityController<GameActivity> c) {
        controller = c;
        activity = c.get();
        view = activity.host.view;
    }

    /** Starts a new GameActivity (the device's part: every sound source plays as a 1 s clip). */
    static GameDriver start() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new GameDriver(Robolectric.buildActivity(GameActivity.class).setup());
    }

    /** Lets the game thread run for ms while the main looper and its clock go along. */
    void runFor(int ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the game until cond holds; fails with what after ms. */
    void waitUntil(String what, int ms, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            runFor(40);
        }
    }

    /** A tap at game pixel (x, y): down, 100 ms, up, then ms of play. */
    void tap(int x, int y, int ms) throws InterruptedException {
        float vx = x * view.getWidth() / (float) Settings.screenWidth;
        float vy = y * view.getHeight() / (float) Settings.screenHeight;
        touch(MotionEvent.ACTION_DOWN, vx, vy);
        runFor(100);
        touch(MotionEvent.ACTION_UP, vx, vy);
        runFor(ms);
    }

    /** A key press and release as the Activity gets it (android KeyEvent code). */
    void key(int keyCode, int ms) throws InterruptedException {
        activity.onKeyDown(keyCode, null);
        runFor(100);
        activity.onKeyUp(keyCode, null);
        runFor(ms);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The view as shown, also written to target/shots/name.png. */
    Bitmap shot(String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File f = new File("target/shots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }

    void finish() {
        controller.pause().stop().destroy();
    }

    /** A static field of cGame, read by name. */
    static Object get(String name) {
        try {
            return field(name).get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of cGame by name. */
    static void set(String name, Object value) throws ReflectiveOperationException {
        field(name).set(null, value);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = cGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
