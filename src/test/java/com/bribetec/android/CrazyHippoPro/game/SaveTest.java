package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Saving and loading, the sound settings, pause and exit, through GameActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveTest {
    private GameDriver game;

    @After
    public void tearDown() {
        if (game != null) {
            game.finish();
        }
    }

    @Test
    public void backOnTheModeMenuThenOkFinishesTheActivity() throws Exception {
        game = toModeMenu();
        game.key(KeyEvent.KEYCODE_BACK, 500);
        game.waitUntil("the exit question", 5000, () -> (int) get("confirmAction") == 11);
        game.tap(60, 75, 100);
        game.waitUntil("the end of the game loop", 5000, () -> game.activity.isFinishing());
        assertEquals(-1, get("exitCode"));
    }

    /** Starts the Activity and answers the sound prompt (yes) and the title. */
    static GameDriver toModeMenu() throws Exception {
        GameDriver g = GameDriver.start();
        g.waitUntil("the sound prompt", 15000, () -> (int) get("sceneState") == 3);
        g.tap(400, 300, 500);
        g.waitUntil("the title", 5000, () -> (int) get("sceneState") == 5);
        g.tap(400, 240, 500);
        g.waitUntil("the mode menu", 5000, () -> (int) get("sceneState") == 6);
        return g;
    }

    /**
     * From the start through the opening battle (left by the pause panel's quit, which ends it) to
     * the hub.
     */
    static GameDriver toHub() throws Exception {
        GameDriver g = toModeMenu();
        tapCell(g, 4, 1, 1000);
        g.waitUntil("the loading", 10000, () -> (int) get("sceneState") == 4 && (boolean) get("confirmPressed"));
        g.tap(400, 240, 500);
        g.waitUntil("the opening battle", 10000, () -> (int) get("sceneState") == 14);
        tapCell(g, 2, 25, 1000);
        tapCell(g, 13, 7, 500);
        g.waitUntil("the hub", 10000, () -> (int) get("sceneState") == 7);
        return g;
    }

    /** Taps a cell of a tile set where the screen shows it. */
    static void tapCell(GameDriver g, int set, int cell, int ms) throws Exception {
        short[] c = ((short[][][]) get("cellData"))[set][cell];
        int[] types = (int[]) get("tileTypes");
        int slot = 0;
        while (types[slot] != set) {
            slot++;
        }
        int[] offset = ((int[][]) get("objectPositions"))[slot];
        g.tap(c[2] + offset[0], c[3] + offset[1], ms);
    }

    static Object get(String name) {
        try {
            Field f = cGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
