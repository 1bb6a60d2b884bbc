/*
 * Drives the game from a tap file in real wall-clock time. runFor sleeps the test thread in 20 ms
 * steps and advances the main looper by the same amount, so the game's own thread and posted
 * main-thread work move forward together. After each step, logState reads cGame's static state
 * fields by reflection and logs only changes. Taps are scaled from game pixels to view pixels and
 * sent through dispatchTouchEvent. The log writer and start time are set at the top of run, so
 * log, logState and shot work only inside it.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Not a test: the start. `mvn -q test -Dtest=TapRunner -Dtaps=FILE` launches GameActivity under
 * Robolectric on an 800x480 screen and lets the game loop run; then for each line "x y wait_ms" of
 * FILE (game pixels, '#' starts a comment) it taps there, lets the game run wait_ms and writes
 * target/start/shot-NNN.png (shot-000 is before the first tap). target/start/log.txt logs the
 * taps and each change of the game's scene/state fields. A line "win" sets the enemy base's HP to 0.
 * Its name does not match Surefire's default includes, so a plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TapRunner {
    /** Time the game gets to boot before the first shot. */
    private static final int BOOT_MS = 3000;
    /**
     * The fields are looked up by name so that a name cGame lacks is skipped at run time; the
     * order here is their order in each log line.
     */
    private static final String[] STATE_FIELDS = {"currentState", "nextState", "sceneState", "stage", "exitCode"};

    private final File dir = new File("target/start");
    private PrintWriter log;
    /**
     * Starts empty, so the first poll logs unless none of the fields exist.
     */
    private String lastState = "";
    private long startMillis;

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        // The device's part: MediaPlayer under Robolectric plays any data source as a 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try (PrintWriter out = new PrintWriter(new File(dir, "log.txt"), "UTF-8")) {
            log = out;
            startMillis = System.currentTimeMillis();
            ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
            // The game's drawing view, which receives every tap and every shot.
            View view = c.get().host.view;
            runFor(BOOT_MS);
            shot(view, 0);
            int n = 0;
            // Falls back to src/test/resources/taps.txt when -Dtaps is not given; all lines are
            // read before the first tap.
            for (String line : Files.readAllLines(new File(System.getProperty("taps", "src/test/resources/taps.txt")).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.equals("win")) {
                    // the enemy base's HP set to 0, as the tests do, for a win without a whole fight
                    synchronized (c.get().game.frame()) {
                        // Written while holding the frame object's monitor, so the write cannot
                        // interleave with code that synchronizes on the same object.
                        cGame.players[1].stats[10] = 0;
                    }
                    log("win: the enemy base's HP set to 0");
                    continue;
                }
                // Splits on runs of whitespace; a line with fewer than three numbers throws and
                // ends the run.
                String[] p = line.split("\\s+");
                int x = Integer.parseInt(p[0]);
                int y = Integer.parseInt(p[1]);
                log(String.format("tap %d at %d,%d", ++n, x, y));
                // Float division keeps the fraction; for example, with screenWidth 800 and a 1600
                // px wide view, x 100 becomes 200.
                float vx = x * view.getWidth() / (float) Settings.screenWidth;
                float vy = y * view.getHeight() / (float) Settings.screenHeight;
                touch(view, MotionEvent.ACTION_DOWN, vx, vy);
                // Keeps the press down for 100 ms of running time before the release.
                runFor(100);
                touch(view, MotionEvent.ACTION_UP, vx, vy);
                runFor(Integer.parseInt(p[2]));
                shot(view, n);
            }
            // Ends the activity's lifecycle while the log is still open, so anything logged during
            // shutdown is still written.
            c.pause().stop().destroy();
            log("end");
        }
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0, so each call builds a fresh
        // single-pointer event.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Lets the game thread run for ms, running the main looper with the clock alongside. */
    private void runFor(int ms) throws Exception {
        // The bound is wall-clock time so the game thread gets real time; for example, 100 ms
        // gives about five sleep-and-idle passes.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            logState();
        }
    }

    private void logState() throws Exception {
        StringBuilder s = new StringBuilder();
        for (String name : STATE_FIELDS) {
            try {
                Field f = cGame.class.getDeclaredField(name);
                f.setAccessible(true);
                // The fields are static, hence get(null).
                s.append(name).append('=').append(f.get(null)).append(' ');
            }
            catch (NoSuchFieldException e) {
                // not a field of this cGame
            }
        }
        if (!s.toString().equals(lastState)) {
            lastState = s.toString();
            log(lastState.trim());
        }
    }

    private void log(String s) {
        // Each line starts with the milliseconds since run began, in six columns, and is flushed
        // at once so the log is complete even if the run stops partway.
        log.printf("%6d ms  %s%n", System.currentTimeMillis() - startMillis, s);
        log.flush();
    }

    private void shot(View view, int n) throws Exception {
        // Draws the view into a new ARGB bitmap, so the shot is what view.draw paints.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        File f = new File(dir, String.format("shot-%03d.png", n));
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        log("shot " + f.getName());
    }
}
