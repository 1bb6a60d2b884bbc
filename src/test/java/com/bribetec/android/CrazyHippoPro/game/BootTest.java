/*
 * Drives a real GameActivity under Robolectric from launch through the logo, sound prompt, title
 * and mode menu, then checks what the menu's buttons, Back and a tap on empty space do. Each test
 * gets a GameDriver from start or toModeButtons, steers it with taps, presses and keys, and polls
 * cGame's static fields through GameDriver.get until a condition holds. tearDown pauses, stops and
 * destroys the activity after every test that made one, even a failed one.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.set;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.shown;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * From the Activity to the mode menu and on to the hub: the logo while the boot script loads,
 * the sound prompt, the title, the mode menu, its buttons and Back. Screen slots: 0 message strip,
 * 3 hub bar, 4 popup, 9 mode menu, 15 stage map. Button positions come from the layouts the game
 * loaded (cellData).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BootTest {
    /**
     * Set by each test that boots the game; it stays null in the screen-size test, which is why
     * tearDown checks it.
     */
    private GameDriver game;

    @After
    public void tearDown() {
        if (game != null) {
            game.finish();
        }
    }

    @Test
    public void bootShowsTheLogoWhileLoadingThenPromptTitleAndModeMenu() throws Exception {
        game = GameDriver.start();
        game.waitUntil("the logo", 5000, () -> scene() == 2);
        // Time the logo had been up when the test first saw it, so a late look doesn't count short.
        long logoShown = System.currentTimeMillis() - (int) get("sceneTimeMs");
        // confirmPressed turns true once the boot script has run to its end, as checked after the
        // prompt appears, so false here shows the logo is up while loading.
        assertFalse("the boot script is still loading", (boolean) get("confirmPressed"));
        game.runFor(200);
        // After 200 ms more of play, the frame's pixel at (10, 10) must hold exactly this colour
        // while the logo is up.
        assertEquals(0xFF514B4B, pixel(10, 10));
        // Allows up to 15 s for the boot script to finish and the prompt (scene 3) to appear.
        game.waitUntil("the sound prompt", 15000, () -> scene() == 3);
        assertTrue("the logo stays 2 s", System.currentTimeMillis() - logoShown >= 2000);
        assertTrue("the boot script ran to its end", (boolean) get("confirmPressed"));
        // Cell 1 of tile set 1 is the sound prompt's "on" button, the same press toModeButtons
        // uses; scene 5 is the title that follows.
        game.press(1, 1);
        game.waitUntil("the title", 5000, () -> scene() == 5);
        // Taps the centre of the 800x480 game screen and plays 300 ms more.
        game.tap(400, 240, 300);
        // The menu counts as open only when the scene is 6, slot 9 is shown and its screenMode is
        // 1, the same state toModeButtons waits for.
        game.waitUntil("the mode menu", 5000, () -> scene() == 6 && shown(9)
                && ((int[]) get("screenMode"))[9] == 1);
    }

    @Test
    public void modeButtonOpensTheHubAndTheStageMap() throws Exception {
        game = GameDriver.toModeButtons();
        // A player who has played the opening battle: the first button no longer starts it.
        set("bonusMode", false);
        // Cell 1 of tile set 4 is the first mode button; selectedMode 0 confirms that mode was the
        // one chosen.
        game.press(4, 1);
        // The hub bar (3) and stage map (15) must both be up and the mode menu (9) gone.
        game.waitUntil("the hub and the stage map", 5000, () -> shown(3) && shown(15) && !shown(9));
        assertEquals(0, get("selectedMode"));
    }

    @Test
    public void backOnTheModeMenuAsksToExit() throws Exception {
        game = GameDriver.toModeButtons();
        // Back goes in through the Activity's onKeyDown and onKeyUp; the game answers with the
        // popup in slot 4, asking with confirmAction 11.
        game.key(KeyEvent.KEYCODE_BACK, 300);
        game.waitUntil("the popup", 5000, () -> shown(4));
        assertEquals(11, get("confirmAction"));
    }

    @Test
    public void tapOutsideAButtonDoesNothing() throws Exception {
        game = GameDriver.toModeButtons();
        // Cloned because flagStates is the game's live array and would otherwise change along with
        // the game.
        boolean[] before = ((boolean[]) get("flagStates")).clone();
        // (400, 300) lies on no button; after 500 ms the scene, every shown flag and the hint
        // field cellData[18][1][18] must all be as before.
        game.tap(400, 300, 500);
        assertEquals(6, scene());
        assertTrue(Arrays.equals(before, (boolean[]) get("flagStates")));
        assertEquals(0, ((short[][][]) get("cellData"))[18][1][18]);
    }

    @Test
    public void lockedModeButtonShowsItsHintForAWhile() throws Exception {
        game = GameDriver.toModeButtons();
        // Mode 1 (button 2) needs more than 35 stages; a new game has none.
        game.press(4, 2);
        // String 632 is the text the locked button must put into cachedLabels[18][1].
        String hint = string(632);
        game.waitUntil("the hint", 3000, () -> hint.equals(((String[][]) get("cachedLabels"))[18][1]));
        assertFalse(shown(3));
        // While the hint is up, cellData[18][1][18] holds 1 and the hub stays hidden; the field
        // falls back to 0 once the hint has had its time, within 5 s.
        assertEquals(1, ((short[][][]) get("cellData"))[18][1][18]);
        game.waitUntil("the hint to go", 5000, () -> ((short[][][]) get("cellData"))[18][1][18] == 0);
    }

    @Test
    public void aScreenUnder480PixelsHighTakesTheSmallLayout() throws Exception {
        try {
            // setScreenSize is called without booting the game, so no driver is made; 240 is below
            // 480 and selects the small layout.
            cGame.setScreenSize(240);
            // The panel's bottom sits 40 pixels above the screen's bottom: 240 - 40 = 200.
            assertEquals(240 - 40, get("panelBottomY"));
            int[][] gates = (int[][]) get("gateLimits");
            assertArrayEquals(new int[]{42, 242, -1, -1}, gates[10]);
            assertArrayEquals(new int[]{60, 260, 40, 100}, gates[11]);
        }
        finally {
            // Sets 800 back whether or not the assertions pass.
            cGame.setScreenSize(800);
        }
    }

    /**
     * Scenes seen here: 2 logo, 3 sound prompt, 5 title, 6 mode menu.
     */
    private int scene() {
        return cGame.sceneState;
    }

    /**
     * Holds the frame bitmap's monitor while reading, because the game thread keeps painting
     * frames alongside.
     */
    private int pixel(int x, int y) {
        synchronized (game.activity.game.frame()) {
            return game.activity.game.frame().getPixel(x, y);
        }
    }
}
