/*
 * Boots the game on a Robolectric 800 × 480 landscape screen with native graphics and checks each
 * loaded asset kind through the game's own readers. setUp clears the fields and sound slots the
 * boot fills only when empty, so every test sees data this boot loaded. Tests then read private
 * state with get, call private methods with call, or draw into an off-screen Image and sample
 * pixels with pixel. tearDown finishes the driver, so each test starts from a fresh activity.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.JoinsTest.call;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each asset file kind as the game's readers take it: the boot script of runTask loads the
 * strings, the font, the layouts, the sprites, the MIME list and the sounds; the level pack is
 * read as a battle's load script reads it. SpriteTest covers Sprite on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AssetsTest {
    /**
     * Started in setUp and finished in tearDown, once per test.
     */
    private GameDriver game;

    @Before
    public void setUp() throws Exception {
        // what the boot loads only when absent is dropped first, so this boot must load it
        set("dataBlocks", null);
        set("currentView", null);
        // Slots 0 to 12 are emptied so that soundPackClipsAreWaves checks clips this boot read,
        // not ones left by an earlier test.
        for (int slot = 0; slot < 13; slot++) {
            SoundPlayer.unload(slot);
        }
        game = JoinsTest.start();
        JoinsTest.bootAndPause(game);
    }

    @After
    public void tearDown() {
        game.finish();
    }

    @Test
    public void stringPackGivesEachIdItsText() throws Exception {
        // The same id 586 is what fontDrawsATextCellCentredInItsBox draws, so both tests rest on
        // this one entry.
        assertEquals("T586", call("getString", 586));
    }

    @Test
    public void mimeListNamesTheSoundTypes() throws Exception {
        // Ids 0 and 2 of the MIME list are checked; id 1 is not.
        assertEquals("audio/x-wav", call("getRawString", 0));
        assertEquals("audio/mpeg", call("getRawString", 2));
    }

    @Test
    public void soundPackClipsAreWaves() throws Exception {
        // soundData is a private static array, so it is read reflectively with a null receiver.
        Field f = SoundPlayer.class.getDeclaredField("soundData");
        f.setAccessible(true);
        for (byte[] clip : (byte[][]) f.get(null)) {
            // A RIFF WAVE file holds "RIFF" in bytes 0-3 and "WAVE" in bytes 8-11, with the chunk
            // size between them; a clip shorter than 12 bytes makes the String constructor throw.
            assertEquals("RIFF", new String(clip, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(clip, 8, 4, "US-ASCII"));
        }
    }

    @Test
    public void layoutPackGivesEachScreenItsCells() throws Exception {
        // Indexed [screen][cell][field]: fields 2 and 3 are a cell's place, and 5 and 6 its sprite
        // and frame.
        short[][][] cells = (short[][][]) get("cellData");
        assertEquals(19, cells.length);
        assertEquals(40, cells[2].length);
        // the mode menu's first button: kind 106 at (156, 100), sprite 3 frame 2
        assertArrayEquals(new short[] {106, 0, 156, 100, 0, 3, 2}, Arrays.copyOf(cells[4][1], 7));
        // baseFrames keeps the layout as loaded, while cellData can move; BattleTest.modeZero
        // waits for this cell's y to come back to its baseFrames value.
        assertArrayEquals(cells[4][1], ((short[][][]) get("baseFrames"))[4][1]);
    }

    @Test
    public void spritePackFrameDrawsAtItsCell() throws Exception {
        Image img = Image.create(800, 480);
        // Drawing goes to cGame.graphics, so pointing it at an off-screen image lets the test read
        // back what was drawn.
        cGame.graphics = img.getGraphics();
        // the sound prompt's layout: button cell 1 shows sprite 3's 88 x 40 frame centred on (400, 300)
        call("updateLayer", 1, 0, 0);
        // An 88 × 40 frame centred on (400, 300) covers x 356-443 and y 280-319. The points one
        // step outside each corner must keep the image's white.
        assertEquals(0xFFFFFFFF, pixel(img, 355, 279));
        assertEquals(0xFF202020, pixel(img, 356, 280));
        assertEquals(0xFFC0A020, pixel(img, 400, 300));
        assertEquals(0xFF202020, pixel(img, 443, 319));
        assertEquals(0xFFFFFFFF, pixel(img, 444, 320));
    }

    @Test
    public void fontDrawsATextCellCentredInItsBox() throws Exception {
        Image img = Image.create(800, 480);
        Graphics g = img.getGraphics();
        // A black fill makes the white text pixels stand out from the background.
        g.setColor(0xFF000000);
        g.fillArea(0, 0, 800, 480);
        cGame.graphics = g;
        // the message strip's text cell: a 160 x 40 box at (320, 420), white text centred both ways
        call("drawSprite", "T586", 0, 1, 0, 0);
        // four 8 x 16 characters, each a 6 x 11 block, from x 384 and y 432
        assertEquals(0xFF000000, pixel(img, 384, 436));
        assertEquals(0xFFFFFFFF, pixel(img, 385, 434));
        assertEquals(0xFFFFFFFF, pixel(img, 414, 444));
        assertEquals(0xFF000000, pixel(img, 415, 445));
    }

    @Test
    public void levelPackRecordsMakeTheBattlesActorsAndTemplates() throws Exception {
        // The three records are nulled first, so the asserts below prove that parseRecords filled
        // them.
        cGame.headerRecord = cGame.tableRecord = cGame.eventRecord = null;
        call("resetGameState");
        // One index selects both the resource file name and its priceTable entry, which is the
        // value handed to decompressBlock.
        int index = (int) get("dataIndex");
        // steps 3 and 48 of the battle's load script; the chunk is stored LZMA
        call("openFile", ((String[]) get("resourceNames"))[index]);
        call("parseRecords", call("decompressBlock", ((int[]) get("priceTable"))[index]));
        // the two bases: kind 1003 at their places, stats[12] the side
        assertArrayEquals(new int[] {1003, 2, 60, 260}, Arrays.copyOf(cGame.players[0].stats, 4));
        assertEquals(1, cGame.players[1].stats[12]);
        // The enemy base sits at 740, which is 800 - 60, across from the own base.
        assertEquals(740, cGame.players[1].stats[2]);
        // the markers (1002 sprite 5) in effect slots 0 and 6, the five cards (1004) in 1 to 5
        for (Actor fx : cGame.fxSprites) {
            assertNotNull(fx);
        }
        assertEquals(1000, cGame.headerRecord[0]);
        assertEquals(1005, cGame.eventRecord[0]);
        assertEquals(1007, cGame.tableRecord[0]);
    }

    private static int pixel(Image img, int x, int y) {
        // Reads one ARGB pixel through getRGB into a one-element buffer with scan length 1.
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }
}
