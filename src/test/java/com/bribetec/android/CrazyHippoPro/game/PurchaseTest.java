/*
 * Buys the 100-stone pack in the item shop with taps, on the save of a returning player. It checks
 * that a refused payment changes neither the stones in memory nor the stored save, and that a paid
 * one adds 100 of each kind to both. buyStonePack walks from the mode buttons to the shop and
 * presses buy, returning the stones held just before. savedStones reads the stones straight from
 * the stored record, so the save is checked apart from memory.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.SaveTest.tapCell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Buying a stone pack in the item shop as a user does: the payment service's stand-in refuses,
 * unless the test itself makes it pay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PurchaseTest {
    private GameDriver game;

    @After
    public void tearDown() {
        // The paid setting is set on PaymentService itself, so it is turned back off here;
        // otherwise it would carry over to later tests.
        PaymentService.setPaidForTest(false);
        if (game != null) {
            game.finish();
        }
    }

    @Test
    public void refusedPaymentShowsTheRefusalAndChangesNothing() throws Exception {
        int[] stones = buyStonePack();
        game.waitUntil("the refusal", 5000, () -> (int) get("confirmText") == SoundIds.soundIds[5]);
        assertEquals(337, get("confirmIcon"));
        // The refusal leaves no purchase pending.
        assertEquals(-1, get("pendingPurchase"));
        assertArrayEquals(stones, (int[]) get("currencies"));
        assertArrayEquals(stones, savedStones());
    }

    @Test
    public void paidPaymentAddsTheStonesAndSavesThem() throws Exception {
        PaymentService.setPaidForTest(true);
        int[] stones = buyStonePack();
        // The pack adds 100 to each of the three stone kinds and leaves skill points alone.
        int[] expected = {stones[0], stones[1] + 100, stones[2] + 100, stones[3] + 100};
        game.waitUntil("the stones", 5000, () -> ((int[]) get("currencies"))[1] == expected[1]);
        assertArrayEquals(expected, (int[]) get("currencies"));
        assertArrayEquals(expected, savedStones());
    }

    /** A returning player buys item 0 (100 of each stone) in the item shop; returns the stones before. */
    private int[] buyStonePack() throws Exception {
        // The save must be on storage before the new game starts, since the game reads it when it
        // starts.
        SaveTest.startAsReturningPlayer();
        game = GameDriver.toModeButtons();
        tapCell(game, 4, 1, 300);
        game.waitView(15, 2);
        tapCell(game, 5, 3, 300);
        game.waitView(10, 0);
        tapCell(game, 11, 4, 300);
        game.waitView(10, 2);
        int[] stones = ((int[]) get("currencies")).clone();
        tapCell(game, 11, 21, 300);
        game.waitPopup(6);
        // Confirms the purchase popup; payment then goes on without the test's help.
        tapCell(game, 5, 7, 100);
        return stones;
    }

    /** The stones in the stored save: four big-endian ints from byte 153 of ELE_GAMEDATA's part 0. */
    private static int[] savedStones() throws Exception {
        byte[] d = RecordStorage.load("ELE_GAMEDATA0", false).getRecord(1);
        int[] stones = new int[4];
        for (int i = 0, at = 153; i < 4; i++, at += 4) {
            // Big-endian: bytes 00 01 11 70 give 0x00011170 = 70000.
            stones[i] = (d[at] & 0xFF) << 24 | (d[at + 1] & 0xFF) << 16 | (d[at + 2] & 0xFF) << 8 | d[at + 3] & 0xFF;
        }
        return stones;
    }
}
