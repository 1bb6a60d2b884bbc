/*
 * Checks, through GameActivity, that progress, purchases and sound settings survive a restart, and
 * tests pausing, resuming and exiting. A restart finishes the driver, sets the static fields under
 * test to other values, and starts a new game on the same storage. What the test then reads back
 * can only come from the save. startAsReturningPlayer, toBattle and tapCell are static so that
 * PurchaseTest can use them too. tapCell finds where a cell is on screen from the cell data and
 * the offset of the slot showing its tile set.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.set;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Saving and loading, the sound settings, pause and exit, through GameActivity. A restart
 * finishes the Activity and starts a new one on the same storage; as cGame's state is static, the
 * fields that must come back are cleared first.
 */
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
    public void aWinAndAPurchaseWithStonesSurviveARestart() throws Exception {
        startAsReturningPlayer();
        // The stage map opens on the chapter last shown; this test plays chapter 1's first stage.
        set("cellIndex", 0);
        game = GameDriver.toModeButtons();
        tapCell(game, 4, 1, 300);
        game.waitView(15, 2);
        tapCell(game, 17, 13, 300);
        game.waitView(14, 2);
        tapCell(game, 5, 7, 300);
        toBattle(game);
        game.waitUntil("the guide", 10000, () -> shown(5) && ((int[]) get("screenMode"))[5] == 1);
        tapCell(game, 16, 14, 300);
        game.waitUntil("the fight", 5000, () -> (int) get("phase") == 1);
        // Setting the enemy base's HP to 0 ends the fight in a win.
        cGame.players[1].stats[10] = 0;
        game.waitUntil("the win", 5000, () -> (int) get("modeZeroProgress") == 1);
        game.waitUntil("the result buttons", 10000, GameDriver::resultShown);
        tapCell(game, 15, 21, 300);
        // Waits until hasTimers is also false, so no hub timer is still running when the shop is
        // tapped.
        game.waitUntil("the hub", 10000, () -> (int) get("sceneState") == 7 && !(boolean) get("hasTimers"));
        tapCell(game, 5, 3, 300);
        game.waitView(10, 0);
        tapCell(game, 11, 12, 300);
        game.waitView(10, 2);
        tapCell(game, 11, 21, 300);
        game.waitPopup(6);
        tapCell(game, 5, 7, 300);
        game.waitUntil("item 8 bought", 5000, () -> ((boolean[]) get("clearedFlags"))[8]);
        game.waitView(10, 2);
        int[] stones = ((int[]) get("currencies")).clone();
        // 50 - 20 = 30 after item 8.
        assertEquals(30, stones[1]);
        // the mood a new game starts with, above 100
        assertEquals(120, ((int[][]) get("costLevels"))[0][2]);

        game.finish();
        set("modeZeroProgress", 0);
        set("currencies", null);
        set("clearedFlags", null);
        game = GameDriver.toModeButtons();
        assertEquals(1, get("modeZeroProgress"));
        assertArrayEquals(stones, (int[]) get("currencies"));
        assertTrue(((boolean[]) get("clearedFlags"))[8]);
        assertEquals(120, ((int[][]) get("costLevels"))[0][2]);
    }

    @Test
    public void musicAndSoundTurnedOffInThePausePanelStayOffAfterARestart() throws Exception {
        game = GameDriver.toModeButtons();
        tapCell(game, 4, 1, 500);
        toBattle(game);
        game.waitUntil("the music", 5000, () -> SoundPlayer.isPlaying(0));
        tapCell(game, 2, 25, 300);
        game.waitUntil("the pause panel", 5000, () -> ((boolean[]) get("flagStates"))[2] && ((int[]) get("screenMode"))[2] == 1);
        tapCell(game, 13, 4, 300);
        tapCell(game, 13, 5, 300);
        game.waitUntil("music and sound off, the music stopped", 5000, () -> !((boolean[]) get("alertFlags"))[0]
                && !((boolean[]) get("alertFlags"))[1] && !SoundPlayer.isPlaying(0));

        game.finish();
        set("alertFlags", new boolean[] {true, true, true, true, true});
        game = GameDriver.toModeButtons();
        boolean[] flags = (boolean[]) get("alertFlags");
        assertFalse(flags[0] || flags[1]);
        tapCell(game, 4, 1, 500);
        toBattle(game);
        game.runFor(1000);
        assertFalse("music off", SoundPlayer.isPlaying(0));
    }

    @Test
    public void hidingTheActivityInABattleShowsThePausePanelAndResumingGoesOn() throws Exception {
        game = GameDriver.toModeButtons();
        tapCell(game, 4, 1, 500);
        toBattle(game);
        // Pausing the controller is taken as the Activity being hidden.
        game.controller.pause();
        assertTrue("pause panel", ((boolean[]) get("flagStates"))[2]);
        assertTrue((boolean) get("paused"));
        game.controller.resume();
        int energy = cGame.players[0].stats[13];
        game.runFor(1500);
        // Stat 13 of player 0 does not move while the panel is up, though the loop runs again.
        assertEquals("no play while the panel is up", energy, cGame.players[0].stats[13]);
        tapCell(game, 13, 1, 300);
        game.waitUntil("play to go on", 5000, () -> !(boolean) get("paused") && cGame.players[0].stats[13] > energy);
    }

    @Test
    public void backOnTheModeMenuThenCancelThenBackAndOkFinishesTheActivity() throws Exception {
        game = GameDriver.toModeButtons();
        game.key(KeyEvent.KEYCODE_BACK, 500);
        game.waitUntil("the exit question", 5000, () -> (int) get("confirmAction") == 11);
        // Cell 1 of the popup cancels the exit question; cell 7 later confirms it.
        tapCell(game, 5, 1, 100);
        short[][][] layout = (short[][][]) get("baseFrames");
        // Waits until the menu is at rest with no hub bar, and button 2 is back within a pixel of
        // its place in the layout.
        game.waitUntil("the mode menu and its buttons", 5000, () -> GameDriver.atRest(9) && !shown(3)
                && GameDriver.cell(4, 2)[3] <= layout[4][2][3] + 1);
        // The buttons answer: the locked mode 1 shows its hint.
        tapCell(game, 4, 2, 100);
        String hint = GameDriver.string(632);
        game.waitUntil("the hint", 3000, () -> hint.equals(((String[][]) get("cachedLabels"))[18][1]));
        game.key(KeyEvent.KEYCODE_BACK, 500);
        game.waitUntil("the exit question again", 5000, () -> (int) get("confirmAction") == 11);
        tapCell(game, 5, 7, 100);
        game.waitUntil("the end of the game loop", 5000, () -> game.activity.isFinishing());
        assertEquals(-1, get("exitCode"));
    }

    /**
     * Leaves a save on the storage of a player who has done the opening battle and the three
     * guided tutorials: the game writes its first save, then saves again with those flags set.
     */
    static void startAsReturningPlayer() throws Exception {
        GameDriver g = GameDriver.start();
        // Waits for the sound prompt (sceneState 3), by which time the game has written its first
        // save.
        g.waitUntil("the sound prompt", 15000, () -> (int) get("sceneState") == 3);
        boolean[] done = (boolean[]) get("tutorialDone");
        done[0] = done[1] = done[2] = true;
        set("bonusMode", false);
        Method save = cGame.class.getDeclaredMethod("saveData");
        save.setAccessible(true);
        // saveData is private, so it is called through reflection to store the flags set above.
        save.invoke(null);
        g.finish();
    }

    /** Through the loading scene into the battle, with a tap once it has loaded. */
    static void toBattle(GameDriver g) throws Exception {
        // Either the battle is already up, or the loading scene has finished and waits for a tap.
        g.waitUntil("the loading", 10000, () -> (int) get("sceneState") == 14
                || (int) get("sceneState") == 4 && (boolean) get("confirmPressed"));
        if ((int) get("sceneState") == 4) {
            g.tap(400, 240, 500);
        }
        g.waitUntil("the battle", 10000, () -> (int) get("sceneState") == 14);
    }

    /** Taps a cell of a tile set where the screen shows it (moved with its slot, if it has one). */
    static void tapCell(GameDriver g, int set, int cell, int ms) throws Exception {
        short[] c = ((short[][][]) get("cellData"))[set][cell];
        int[] types = (int[]) get("tileTypes");
        int[] offset = {0, 0};
        // The last slot showing this tile set gives the offset. When no slot shows it, the offset
        // stays 0, 0.
        for (int slot = 0; slot < types.length; slot++) {
            if (types[slot] == set) {
                offset = ((int[][]) get("objectPositions"))[slot];
            }
        }
        g.tap(c[2] + offset[0], c[3] + offset[1], ms);
    }
}
