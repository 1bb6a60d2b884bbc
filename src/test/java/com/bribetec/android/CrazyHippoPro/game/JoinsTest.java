/*
 * Calls the static methods of cGame one at a time on a booted game whose loop is paused, and
 * checks what each one leaves in the static state. Each test begins from setUp, which starts the
 * game, waits for the boot script to finish and pauses the loop; refreshScreen then hides every
 * screen. The call helper finds a method by name and argument types through reflection. pointer
 * feeds one frame of touch input at a cell's place on screen. Together these let the tests cover
 * the screen handlers, presses, popups, the save, sprite loading and floating text.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The calls joined to bodies of other names (issue 4), each doing its work on the game the boot
 * script loaded, with the game loop paused so the test makes the calls. Screen slots: 2 pause
 * panel (tile set 13), 3 hub bar (5), 4 popup (12), 10 item shop (11), 12-15 the pages of
 * states 8, 9, 14 and 17. Shown elsewhere: readChunk/loadIntTable and readShortLE by AssetsTest
 * (every pack read, the layouts, the level records), getSlotInfo by HubTest and PurchaseTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class JoinsTest {
    private GameDriver game;

    @Before
    public void setUp() throws Exception {
        // Order matters: the boot script must finish before the loop is paused, or the calls below
        // would race it.
        game = start();
        bootAndPause(game);
        // no screen shown, none locked
        call("refreshScreen");
    }

    @After
    public void tearDown() {
        game.finish();
    }

    @Test
    public void shownScreenEntersAndSlidesInThroughItsHandler() throws Exception {
        boolean[] shown = (boolean[]) get("flagStates");
        int[] phase = (int[]) get("screenMode");
        int[][] at = (int[][]) get("objectPositions");
        // the item shop (state 11) sets its phases through setMenuState
        for (int slot : new int[] {10, 12, 13, 14, 15}) {
            // The offset is set to 100 first, so the check that it comes back to 0 shows enter put
            // the page in place.
            at[slot][0] = 100;
            call("updateSpriteFlags", slot, true, true);
            assertTrue(shown[slot]);
            // enter put the page in place, show set it sliding in
            assertEquals(0, at[slot][0]);
            assertEquals(3, phase[slot]);
            call("updateSpriteFlags", slot, false, true);
            // Hiding the screen moves it to phase 4.
            assertEquals(4, phase[slot]);
        }
    }

    @Test
    public void pressesGoToTheShownButtonsOfTheTopScreen() throws Exception {
        // no guided tutorial holds presses back
        Arrays.fill((boolean[]) get("tutorialDone"), true);
        short[][] flags = (short[][]) get("cellFlags");
        // The button's flags are cleared so that bit 1 shows only this press.
        flags[5][1] = 0;
        call("updateSpriteFlags", 3, true, true);
        call("updateSpriteFlags", 2, true, true);
        // the pause panel locked its slot: the hub bar under it is not pressed
        pointer(3, 1, 1);
        // With the pause panel shown on top, its lock keeps the press from reaching the hub bar,
        // so bit 1 stays clear.
        assertEquals(0, flags[5][1] & 1);
        call("setScreenVisible", 2, false);
        pointer(3, 1, 1);
        assertEquals(1, flags[5][1] & 1);
        flags[5][1] = 0;
        // Once the cell is disabled, the same press no longer sets bit 1.
        call("setSpriteFlag", 5, 1, false);
        pointer(3, 1, 1);
        assertEquals(0, flags[5][1] & 1);
        // the panel's sound checkbox flips the setting and its tick
        boolean sound = ((boolean[]) get("alertFlags"))[1];
        // Bits 4 are a release on cell 5 of the pause panel, the sound checkbox.
        pointer(2, 5, 4);
        assertEquals(!sound, ((boolean[]) get("alertFlags"))[1]);
        // Bit 2 is the tick: set when sound is now on, clear when it is off.
        assertEquals(sound ? 0 : 2, flags[13][5] & 2);
    }

    @Test
    public void popupOpensOverThePageWithItsTextAndKind() throws Exception {
        call("updateSpriteFlags", 14, true, true);
        call("setLevel", 14);
        // Opens popup slot 4 with icon 337, text soundIds[2] and action 2. Page 14 starts sliding
        // out (phase 4).
        call("setBoundsRect", -1, 337, SoundIds.soundIds[2], 2);
        assertTrue(((boolean[]) get("flagStates"))[4]);
        assertEquals(4, ((int[]) get("screenMode"))[14]);
        assertEquals(2, get("confirmAction"));
        String text = "T" + SoundIds.soundIds[2];
        String[] texts = ((String[][]) get("cachedLabels"))[12];
        // The expected label is "T" followed by the id, written into labels 3 and 4 of row 12.
        assertArrayEquals(new String[] {text, text}, Arrays.copyOfRange(texts, 3, 5));
        assertEquals(337, ((short[][][]) get("cellData"))[12][2][6]);
    }

    @Test
    public void savedGameIsReadBack() throws Exception {
        // 70000 is above 65535, so the round trip shows the stones keep more than 16 bits.
        int[] stones = {1, 2, 3, 70000};
        set("currencies", stones.clone());
        set("goldTotal", 123456);
        call("saveData");
        // The save of these fields is 194 bytes long.
        assertEquals(194, ((byte[]) call("readBytes", "ELE_GAMEDATA")).length);
        set("currencies", new int[4]);
        set("goldTotal", 0);
        call("loadGameData");
        assertArrayEquals(stones, (int[]) get("currencies"));
        assertEquals(123456, get("goldTotal"));
    }

    @Test
    public void spriteRequestsAreServedFromTheOpenPack() throws Exception {
        call("openFile", call("resourcePath", "/5"));
        // A request leaves slot 3 flagged until processSpriteRequest serves it;
        // findFlaggedIndex(0) returns -1 once none is pending.
        call("requestSprite", 3, 65535, 1, 0);
        assertEquals(3, call("findFlaggedIndex", 0));
        call("processSpriteRequest", 3);
        // The request with 65535 leaves slot 3 empty; the request with 1 fills it.
        assertNull(cGame.sprites[3]);
        call("requestSprite", 3, 1, 0, 0);
        assertEquals(3, call("findFlaggedIndex", 0));
        call("processSpriteRequest", 3);
        assertEquals(-1, call("findFlaggedIndex", 0));
        // decoded from its LZMA chunk: 130 animations of 4 frames
        assertEquals(4, cGame.sprites[3].getFrameCount(116));
    }

    @Test
    public void floatingTextIsDrawnByTheSceneAndRises() throws Exception {
        for (int[] m : (int[][]) get("messages")) {
            // Every message slot is freed so that addPopup takes row 0.
            m[2] = 0;
        }
        Image img = Image.create(800, 480);
        cGame.graphics = img.getGraphics();
        // 20 frames, palette 3 (red), rising, no icon
        call("addPopup", 300, 200, "T5", 20, 0, 3, 0, -1);
        call("drawScene");
        int[] p = new int[2];
        // Reads the two pixels at (300, 206) and (301, 206).
        img.getRGB(p, 0, 2, 300, 206, 2, 1);
        // the outline, then the first letter
        assertArrayEquals(new int[] {0xFF000000, 0xFFE03030}, p);
        // One drawScene moved the text from y 200 to 199 and counted its 20 frames down to 19.
        assertArrayEquals(new int[] {300, 199, 19}, Arrays.copyOf(((int[][]) get("messages"))[0], 3));
    }

    /** Starts the game; the end of the last game's boot script is forgotten first. */
    static GameDriver start() throws Exception {
        set("confirmPressed", false);
        // confirmPressed is static, so a true left by the previous game's boot would let
        // bootAndPause return at once.
        return GameDriver.start();
    }

    /** Waits for the boot script of the game started to finish, then pauses the game loop. */
    static void bootAndPause(GameDriver d) throws Exception {
        d.waitUntil("the boot script", 20000, () -> (boolean) get("confirmPressed"));
        d.controller.pause();
        // Lets the paused game settle for 100 ms before any call is made.
        d.runFor(100);
    }

    /** One frame's pointer input (flag bits 1 down, 4 up) on a cell of the screen in slot. */
    private static void pointer(int slot, int cell, int bits) throws Exception {
        // The cell's position within its tile set, moved by the slot's offset on screen.
        short[] c = ((short[][][]) get("cellData"))[((int[]) get("tileTypes"))[slot]][cell];
        int[] at = ((int[][]) get("objectPositions"))[slot];
        cGame.pointerX = c[2] + at[0];
        cGame.pointerY = c[3] + at[1];
        set("flagBits", bits);
        // processTiles handles the press as one frame of input.
        call("processTiles");
    }

    /** Calls cGame's static method name; an Integer or Boolean stands for an int or boolean. */
    static Object call(String name, Object... args) throws Exception {
        search:
        for (Method m : cGame.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            // Only methods with the same name and number of parameters are tried; the first whose
            // types all fit is invoked.
            if (!m.getName().equals(name) || types.length != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                // For a primitive parameter, a boxed Integer or Boolean is accepted, and
                // Method.invoke unboxes it. For other parameters, the argument must be an instance
                // of the type.
                if (types[i].isPrimitive() ? !(args[i] instanceof Integer || args[i] instanceof Boolean)
                        : !types[i].isInstance(args[i])) {
                    continue search;
                }
            }
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        // Reached when no method of that name takes these arguments.
        throw new NoSuchMethodException(name);
    }
}
