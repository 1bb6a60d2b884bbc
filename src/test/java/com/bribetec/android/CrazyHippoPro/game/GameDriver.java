/*
 * Wraps one running GameActivity for the tests. start builds it with every media source reporting
 * a 1 s clip, and the instance methods feed it taps, presses and keys while runFor keeps real time
 * and the main looper's clock moving together. waitUntil is the common loop that checks a
 * condition, plays 40 ms and fails once the deadline passes; waitView, waitPopup and toModeButtons
 * build on it. The static helpers read and write cGame's private static fields by reflection, so
 * they work with or without an instance, and cell, shown and atRest turn those fields into layout
 * and screen-state questions.
 */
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
        // The view that receives the taps and is drawn for screenshots.
        view = activity.host.view;
    }

    /** Starts a new GameActivity (the device's part: every sound source plays as a 1 s clip). */
    static GameDriver start() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new GameDriver(Robolectric.buildActivity(GameActivity.class).setup());
    }

    /** Lets the game thread run for ms while the main looper and its clock go along. */
    void runFor(int ms) throws InterruptedException {
        // Alternates 20 ms of sleep, which lets the game thread run in real time, with 20 ms of
        // idling the paused main looper, so posted main-thread work and the looper clock keep
        // pace; runFor(100) is about five such steps.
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
            // The deadline is only tested before a step, so a condition that turns true during the
            // last step still passes, and a condition already true on entry returns without
            // running the game at all.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            runFor(40);
        }
    }

    /** Waits until the page of slot is shown and at rest in view 0 (list) or 2 (detail). */
    void waitView(int slot, int view) throws InterruptedException {
        try {
            waitUntil("slot " + slot + " in view " + view, 5000, () -> atRest(slot) && (int) get("comboKey") == view);
        }
        catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; page " + get("activeScreen") + ", view " + get("comboKey") + ", mode "
                    + ((int[]) get("screenMode"))[slot] + ", animating " + get("laneMoving") + ", sliding " + get("hasTimers"));
        }
    }

    /** Waits until the popup (slot 4) is in and asks for action. */
    void waitPopup(int action) throws InterruptedException {
        // The popup must have screenMode 1 as well as being shown, so a popup still on its way in
        // does not count.
        waitUntil("the popup of action " + action, 5000, () -> shown(4)
                && ((int[]) get("screenMode"))[4] == 1 && (int) get("confirmAction") == action);
    }

    /** A tap at game pixel (x, y): down, 100 ms, up, then ms of play. */
    void tap(int x, int y, int ms) throws InterruptedException {
        // Scales game pixels to view pixels: with Settings.screenWidth at 800 and a view 1600
        // wide, x 400 becomes 800.
        float vx = x * view.getWidth() / (float) Settings.screenWidth;
        float vy = y * view.getHeight() / (float) Settings.screenHeight;
        touch(MotionEvent.ACTION_DOWN, vx, vy);
        runFor(100);
        touch(MotionEvent.ACTION_UP, vx, vy);
        runFor(ms);
    }

    /** A tap on a cell of a tile set where it is now, then 300 ms of play. */
    void press(int tile, int cell) throws InterruptedException {
        // Elements 2 and 3 of the cell's current values are used as the tap point, so a button is
        // hit wherever it stands right now.
        tap(cell(tile, cell)[2], cell(tile, cell)[3], 300);
    }

    /** A key press and release as the Activity gets it (android KeyEvent code). */
    void key(int keyCode, int ms) throws InterruptedException {
        // Calls the Activity's key handlers directly with a null event, so only the key code
        // reaches them.
        activity.onKeyDown(keyCode, null);
        runFor(100);
        activity.onKeyUp(keyCode, null);
        runFor(ms);
    }

    private void touch(int action, float x, float y) {
        // Both event times are the current uptime, and the meta state is 0.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** The view as shown, also written to target/shots/name.png. */
    Bitmap shot(String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        // A relative path, resolved against the directory the tests run in; mkdirs creates
        // target/shots on first use.
        File f = new File("target/shots/" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }

    void finish() {
        // Takes the lifecycle down through destroy; every test that starts a driver needs to call
        // it.
        controller.pause().stop().destroy();
    }

    /**
     * From the start to the mode menu with its buttons in: sound on, title tapped, the slides of a
     * new player skipped.
     */
    static GameDriver toModeButtons() throws Exception {
        GameDriver g = start();
        // Scene 3 is the sound prompt, and cell 1 of tile set 1 turns sound on; scene 5 is the
        // title.
        g.waitUntil("the sound prompt", 15000, () -> cGame.sceneState == 3);
        g.press(1, 1);
        g.waitUntil("the title", 5000, () -> cGame.sceneState == 5);
        g.tap(400, 240, 300);
        g.waitUntil("the mode menu", 5000, () -> cGame.sceneState == 6 && shown(9)
                && ((int[]) get("screenMode"))[9] == 1);
        // A tutorialId other than -1 means the new-player slides are up; cell 7 of tile set 4
        // skips them.
        if ((int) get("tutorialId") != -1) {
            g.press(4, 7);
            g.waitUntil("the slides to end", 8000, () -> (int) get("tutorialId") == -1);
        }
        // A further tap at the centre brings the mode buttons in.
        g.tap(400, 240, 300);
        short[][][] layout = (short[][][]) get("baseFrames");
        // The buttons count as in once cell 1 of tile set 4 has a y no more than one pixel below
        // its rest value in baseFrames: with a rest of 300, a value of 340 still waits and 301
        // passes.
        g.waitUntil("the mode buttons", 5000, () -> cell(4, 1)[3] <= layout[4][1][3] + 1);
        return g;
    }

    /** A cell of a tile set as the game holds it now. */
    static short[] cell(int tile, int cell) {
        // Returns the game's live array, so a caller holding it sees later moves.
        return ((short[][][]) get("cellData"))[tile][cell];
    }

    /** Whether the screen of slot is shown. */
    static boolean shown(int slot) {
        return ((boolean[]) get("flagStates"))[slot];
    }

    /** The page of slot is shown, on top and not moving. */
    static boolean atRest(int slot) {
        return shown(slot) && ((int[]) get("screenMode"))[slot] == 1 && (int) get("activeScreen") == slot
                && !(boolean) get("laneMoving") && !(boolean) get("hasTimers");
    }

    /** The result panel's two buttons are in place. */
    static boolean resultShown() {
        short[][][] layout = (short[][][]) get("baseFrames");
        // Both result buttons, cells 21 and 22 of tile set 15, must sit exactly at their
        // baseFrames y, with none of the one-pixel allowance toModeButtons gives.
        return cell(15, 21)[3] == layout[15][21][3] && cell(15, 22)[3] == layout[15][22][3];
    }

    /** Text id of the game's string table. */
    static String string(int id) throws ReflectiveOperationException {
        // getString is private in cGame, so it is looked up and opened on every call.
        java.lang.reflect.Method m = cGame.class.getDeclaredMethod("getString", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, id);
    }

    /** A static field of cGame, read by name. */
    static Object get(String name) {
        try {
            // Passes null as the receiver, since every field read here is static.
            return field(name).get(null);
        }
        catch (ReflectiveOperationException e) {
            // Wrapped as an AssertionError so a misnamed field fails the test without callers
            // declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of cGame by name. */
    static void set(String name, Object value) throws ReflectiveOperationException {
        // Unlike get, reflection failures pass straight to the caller, who must declare them.
        field(name).set(null, value);
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in cGame itself, not inherited ones;
        // setAccessible opens the private ones.
        Field f = cGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
