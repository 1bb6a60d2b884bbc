/*
 * Tests that drive GameActivity through the hub, the stage map, the shops, the guided tutorials,
 * the in-battle guide and a story dialog. Each test first calls toHub, which creates the
 * GameDriver, resets the static tutorial and popup state, and opens the stage map. Before
 * pressing, a test sets the static player state it needs with set, or through stones(...). Each
 * press is followed by a wait on the slot and comboKey it should lead to, so the next press meets
 * the page it expects. Afterwards the test asserts on currencies, flags and labels read back with
 * get. toBattle, winStage and openStageOne chain these steps to reach and finish battles.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static com.bribetec.android.CrazyHippoPro.game.GameDriver.cell;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.get;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.set;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.shown;
import static com.bribetec.android.CrazyHippoPro.game.GameDriver.string;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The hub pages, the stage map, the first guided tutorial, the guide and a story dialog, by taps
 * on GameActivity. Screen slots: 1 dialog, 3 hub bar (tile set 5: 1 back, 3-6 tabs, 7 action),
 * 4 popup, 5 guide, 10 item shop, 11 hero skills, 12 characters, 13 elements, 14 stage info,
 * 15 stage map. A page shows its list (comboKey 0) or, slid up, the detail of the entry picked
 * (comboKey 2). Stones are currencies[1..3], skill points [0]; a new game has 0, 50, 50, 50.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class HubTest {
    /**
     * Stays null until toHub runs, so tearDown has nothing to finish when a test fails before the
     * driver is made.
     */
    private GameDriver game;

    @After
    public void tearDown() {
        if (game != null) {
            game.finish();
        }
    }

    @Test
    public void stageMapOpensAChapterAndAStageWhoseCompanionGoesIntoTheBattle() throws Exception {
        toHub(true);
        // a player who has reached stage 6 and won character 2
        set("modeZeroProgress", 6);
        ((int[][]) get("groupStats"))[2][0] = 1;
        // Hub tab 3 opens the item shop list, and cell 2 of the hub bar then leads to the stage
        // map's detail. Cell 12 of the map opens the chapter list, where cell 2 picks the second
        // chapter.
        game.press(5, 3);
        game.waitView(10, 0);
        game.press(5, 2);
        game.waitView(15, 2);
        game.press(17, 12);
        game.waitView(15, 0);
        game.press(17, 2);
        game.waitView(15, 2);
        // cellIndex counts chapters from 0, so pressing chapter list cell 2 gives index 1.
        assertEquals(1, get("cellIndex"));
        // six battle items owned: the stage info spreads all six icons
        java.util.Arrays.fill((boolean[]) get("clearedFlags"), 0, 6, true);
        game.press(17, 13);
        game.waitView(14, 2);
        // The icons are spread in sevenths between the left edge of cell 8 and the screen's right
        // edge. The sixth sits at left + (width - left) * 6 / 7: with left 100 and width 800 that
        // is 100 + 700 * 6 / 7 = 700.
        short left = ((short[][][]) get("baseFrames"))[14][8][2];
        assertEquals(left + (Settings.screenWidth - left) * 6 / 7, cell(14, 30)[2]);
        // the companion list: character 1 is still locked, character 2 is picked
        game.press(14, 13);
        game.waitView(14, 0);
        game.press(14, 2);
        // Cell 2 of the companion list is character 1, still locked, so its press only puts text
        // 638 into label row 18. Cell 3 then picks character 2.
        assertEquals(string(638), ((String[][]) get("cachedLabels"))[18][1]);
        game.press(14, 3);
        game.waitView(14, 2);
        assertEquals(2, get("focusIndex"));
        toBattle();
        game.runFor(500);
        assertEquals(6, cGame.currentLevel);
        // Asserted after half a second of battle. Stage 6 was the one opened, and player 0's stat
        // 6 comes out as 2 * 3 once companion 2 was picked.
        assertEquals(2 * 3, cGame.players[0].stats[6]);
    }

    @Test
    public void lockedChapterInModeTwoIsUnlockedForItsStones() throws Exception {
        toHub(true);
        // a player of mode 2 who has reached stage 12: chapters 2 and 3 are open to buy
        set("selectedMode", 2);
        set("modeTwoProgress", 12);
        // Each stone kind starts at 100 here, so the 25 left after the purchase shows that chapter
        // 2 cost 75 of each kind.
        stones(0, 100, 100, 100);
        game.press(5, 3);
        game.waitView(10, 0);
        game.press(5, 2);
        game.waitView(15, 2);
        game.press(17, 12);
        game.waitView(15, 0);
        game.press(17, 2);
        // Popup 6 asks to confirm a purchase; hub bar cell 7 answers it.
        game.waitPopup(6);
        game.press(5, 7);
        // completedFlags counts chapters from 0, so index 1 is chapter 2.
        game.waitUntil("chapter 2 open", 5000, () -> ((boolean[]) get("completedFlags"))[1]);
        assertArrayEquals(new int[]{0, 25, 25, 25}, stones());
        game.waitView(15, 2);
        assertEquals(1, get("cellIndex"));
        game.press(17, 12);
        game.waitView(15, 0);
        game.press(17, 3);
        // With 25 of each kind left, chapter 3 cannot be paid for. Popup 0 shows the refusal text
        // soundIds[0], and completedFlags[2] stays false.
        game.waitPopup(0);
        assertEquals(SoundIds.soundIds[0], get("confirmText"));
        assertFalse(((boolean[]) get("completedFlags"))[2]);
    }

    @Test
    public void battleItemIsBoughtWithStonesAndRefusedWhenOneKindIsShort() throws Exception {
        toHub(true);
        game.press(5, 3);
        game.waitView(10, 0);
        // item 8 costs 20 of each stone
        game.press(11, 12);
        game.waitView(10, 2);
        game.press(11, 21);
        game.waitPopup(6);
        game.press(5, 7);
        game.waitUntil("the item owned", 5000, () -> ((boolean[]) get("clearedFlags"))[8]);
        // 50 - 20 = 30 for each kind, and the skill points stay at 0.
        assertArrayEquals(new int[]{0, 30, 30, 30}, stones());
        game.waitView(10, 2);
        // item 9 costs 15 of each; the second kind is short
        stones(0, 30, 10, 30);
        // The back button returns from the detail to the shop list before item 9 is picked.
        game.press(5, 1);
        game.waitView(10, 0);
        game.press(11, 13);
        game.waitView(10, 2);
        game.press(11, 21);
        game.waitPopup(0);
        assertEquals(SoundIds.soundIds[0], get("confirmText"));
        assertFalse(((boolean[]) get("clearedFlags"))[9]);
        // Refused as a whole: the other two kinds, though enough, are not charged.
        assertArrayEquals(new int[]{0, 30, 10, 30}, stones());
    }

    @Test
    public void heroSkillIsLearnedForItsCostAndTheResetRefundsIt() throws Exception {
        toHub(true);
        // Five skill points, enough for the 2 this skill needs.
        stones(5, 50, 50, 50);
        game.press(5, 4);
        game.waitView(11, 0);
        game.press(7, 1);
        game.waitView(11, 2);
        // skill 0 of hero 0: 2 skill points, 10 and 10 stones
        game.press(7, 35);
        game.waitPopup(7);
        game.press(5, 7);
        game.waitUntil("the skill learned", 5000, () -> ((boolean[]) get("learnedSkills"))[0]);
        // Points 5 - 2 = 3, the first two kinds 50 - 10 = 40, and the third kind is not charged.
        assertArrayEquals(new int[]{3, 40, 40, 50}, stones());
        game.waitView(11, 2);
        // the reset costs 20 and 20 stones and gives the 2 points back
        game.press(5, 7);
        game.waitPopup(8);
        game.press(5, 7);
        game.waitUntil("the skill reset", 5000, () -> !((boolean[]) get("learnedSkills"))[0]);
        // The first two kinds drop 40 - 20 = 20, and the points go back up 3 + 2 = 5.
        assertArrayEquals(new int[]{5, 20, 20, 50}, stones());
        game.waitView(11, 2);
        // Five of the first kind is below the 10 the skill needs, so the next try is refused.
        stones(5, 5, 20, 50);
        game.press(7, 35);
        game.waitPopup(0);
        assertEquals(SoundIds.soundIds[0], get("confirmText"));
        assertFalse(((boolean[]) get("learnedSkills"))[0]);
    }

    @Test
    public void characterSubStatAndElementTierAreRaisedForTheirStones() throws Exception {
        toHub(true);
        game.press(5, 5);
        game.waitView(12, 0);
        game.press(8, 1);
        game.waitView(12, 2);
        // sub-stat 0 of character 0 at level 0 costs 5 of each stone
        game.press(8, 52);
        game.waitPopup(7);
        game.press(5, 7);
        game.waitUntil("the sub-stat raised", 5000, () -> ((int[][]) get("groupStats"))[0][2] == 1);
        // 50 - 5 = 45 of each kind.
        assertArrayEquals(new int[]{0, 45, 45, 45}, stones());
        game.waitView(12, 2);
        // Four of the third kind is below the 5 that sub-stat 1 at level 0 needs, so the press of
        // cell 53 is refused.
        stones(0, 45, 45, 4);
        game.press(8, 53);
        game.waitPopup(0);
        assertEquals(SoundIds.soundIds[0], get("confirmText"));
        assertEquals(0, ((int[][]) get("groupStats"))[0][3]);
        // The first back closes the refusal popup onto the character detail, the second returns to
        // the list. Tab 6 then opens the elements.
        game.press(5, 1);
        game.waitView(12, 2);
        game.press(5, 1);
        game.waitView(12, 0);
        game.press(5, 6);
        game.waitView(13, 0);
        game.press(9, 1);
        game.waitView(13, 2);
        // tier 0 needs 100 points, two stones of the first kind
        game.press(9, 17);
        game.waitPopup(7);
        game.press(5, 7);
        game.waitUntil("the tier raised", 5000, () -> ((int[][]) get("costLevels"))[0][1] == 100);
        // Only the first kind is charged: 45 - 2 = 43.
        assertArrayEquals(new int[]{0, 43, 45, 4}, stones());
        game.waitView(13, 2);
        // One stone of the first kind is short of the two a tier needs.
        stones(0, 1, 45, 4);
        game.press(9, 17);
        game.waitPopup(0);
        assertEquals(SoundIds.soundIds[0], get("confirmText"));
        assertEquals(100, ((int[][]) get("costLevels"))[0][1]);
        // feeding tier 0 takes one of each stone: refused while one kind is out
        game.press(5, 1);
        game.waitView(13, 2);
        stones(0, 5, 0, 5);
        set("confirmAction", -1);
        game.press(9, 48);
        game.waitPopup(0);
        // The stones are unchanged after the refused feed.
        assertArrayEquals(new int[]{0, 5, 0, 5}, stones());
    }

    @Test
    public void firstTutorialAdvancesStepByStepToItsEnd() throws Exception {
        // Tutorials not done, so tutorial 1 starts as soon as the hub opens.
        toHub(false);
        // Of tutorial 1's row, the test uses the entries at indices 4, 12 and 16 as the text ids
        // of its hints.
        int[] steps = ScriptTable.sequenceTable[0];
        waitHint(steps[4]);
        dismissHint();
        // the tutorial lets only its own button through
        game.press(5, 3);
        assertEquals(15, get("activeScreen"));
        game.press(17, 13);
        game.waitView(14, 2);
        assertEquals(1, get("guideStep"));
        // guideStep 1 has no text, so slot 1 stays hidden.
        assertFalse("a step without a text shows no hint", shown(1));
        game.press(14, 13);
        game.waitView(14, 0);
        assertEquals(2, get("guideStep"));
        waitHint(steps[12]);
        dismissHint();
        game.press(14, 1);
        game.waitView(14, 2);
        assertEquals(3, get("guideStep"));
        waitHint(steps[16]);
        dismissHint();
        game.press(5, 7);
        game.waitUntil("the tutorial done", 5000, () -> ((boolean[]) get("tutorialDone"))[0]);
        // guideStep goes back to 0 once the tutorial is marked done.
        assertEquals(0, get("guideStep"));
    }

    @Test
    public void secondTutorialWaitsForHeroOneThenFollowsTheWinThatUnlocksIt() throws Exception {
        toHub(true);
        // the first tutorial done, the second one's hero still locked: the hub is free to use
        set("tutorialDone", new boolean[]{true, false, false});
        openStageOne();
        // Tutorial 2 shows no hint while its hero is locked.
        assertFalse(shown(1));
        winStage();
        // The win sets costLevels[1][0] to 1, and tutorial 2's first hint follows.
        assertEquals(1, ((int[][]) get("costLevels"))[1][0]);
        int[] steps = ScriptTable.sequenceTable[1];
        waitHint(steps[4]);
        dismissHint();
        game.press(5, 6);
        game.waitView(13, 0);
        waitHint(steps[8]);
        dismissHint();
        game.press(9, 2);
        game.waitView(13, 2);
        waitHint(steps[12]);
        dismissHint();
        game.press(9, 17);
        waitHint(steps[16]);
        dismissHint();
        game.press(5, 7);
        game.waitUntil("the tutorial done", 5000, () -> ((boolean[]) get("tutorialDone"))[1]);
    }

    @Test
    public void thirdTutorialFollowsTheSecondFirstWinAndSpendsItsSkillPoints() throws Exception {
        toHub(true);
        set("tutorialDone", new boolean[]{true, true, false});
        openStageOne();
        winStage();
        game.waitView(15, 2);
        // Map cell 14 is stage 2; the second first win brings the skill points to 2.
        game.press(17, 14);
        game.waitView(14, 2);
        winStage();
        assertEquals(2, stones()[0]);
        game.waitView(15, 2);
        int[] steps = ScriptTable.sequenceTable[2];
        game.press(5, 4);
        game.waitView(11, 0);
        waitHint(steps[4]);
        dismissHint();
        // In tutorial 3's row, the entries at indices 3, 7 and 11 are the cells pressed, and those
        // at 4 and 12 are the hint texts.
        game.press(7, steps[3]);
        game.waitView(11, 2);
        game.press(7, steps[7]);
        game.waitPopup(7);
        waitHint(steps[12]);
        dismissHint();
        game.press(5, steps[11]);
        game.waitUntil("the tutorial done", 5000, () -> ((boolean[]) get("tutorialDone"))[2]);
        assertTrue(((boolean[]) get("learnedSkills"))[0]);
        // The skill's point cost is UpgradeTable.shapes[0][0], taken from the 2 points won.
        assertEquals(2 - UpgradeTable.shapes[0][0], stones()[0]);
    }

    @Test
    public void guidePagesTurnAndClose() throws Exception {
        toStageOneGuide();
        int[][] pages = (int[][]) get("mapPages");
        // The guide picture's frame is the base frame of cell 1 plus the entry of mapPages for the
        // page and frame shown.
        int base = ((short[][][]) get("baseFrames"))[16][1][6];
        assertEquals(base + pages[0][0], cell(16, 1)[6]);
        // Cell 4 turns to page 1. Two presses of cell 12 go to its frame 1 and back to frame 0,
        // and cell 13 jumps to the last frame.
        game.press(16, 4);
        assertEquals(base + pages[1][0], cell(16, 1)[6]);
        game.press(16, 12);
        assertEquals(base + pages[1][1], cell(16, 1)[6]);
        game.press(16, 12);
        assertEquals(base + pages[1][0], cell(16, 1)[6]);
        game.press(16, 13);
        assertEquals(base + pages[1][pages[1].length - 1], cell(16, 1)[6]);
        game.press(16, 14);
        // Cell 14 closes the guide, and the battle is no longer paused.
        game.waitUntil("the battle to go on", 5000, () -> !shown(5) && !cGame.paused);
    }

    /** Quit on the pause panel leads back to a hub whose tabs and stage map answer. */
    @Test
    public void quitFromThePausePanelLeavesAHubThatAnswers() throws Exception {
        toStageOneGuide();
        game.press(16, 14);
        game.waitUntil("the fight", 5000, () -> (int) get("phase") == 1 && !cGame.paused);
        // Cell 25 of the battle screen opens the pause panel (tile set 13), whose cell 2 quits to
        // the hub (sceneState 7).
        game.press(2, 25);
        game.waitUntil("the pause panel", 5000, () -> shown(2) && ((int[]) get("screenMode"))[2] == 1);
        game.press(13, 2);
        game.waitUntil("the hub", 10000, () -> cGame.sceneState == 7);
        game.waitView(15, 2);
        // The same tab presses as on a fresh hub, to show that the hub reached by quitting still
        // takes them.
        game.press(5, 3);
        game.waitView(10, 0);
        game.press(5, 2);
        game.waitView(15, 2);
        game.press(17, 13);
        game.waitView(14, 2);
    }

    @Test
    public void storyDialogAdvancesLineByLine() throws Exception {
        toHub(true);
        // stage 5, reached, opens with dialog 0: line 0 from the left, line 1 from the right
        set("modeZeroProgress", 5);
        game.press(5, 3);
        game.waitView(10, 0);
        game.press(5, 2);
        game.waitView(15, 2);
        game.press(17, 18);
        game.waitView(14, 2);
        toBattle();
        int[] lines = StageData.dialogs[0];
        String[][] labels = (String[][]) get("cachedLabels");
        game.waitUntil("line 0", 10000, () -> shown(1) && ((int[]) get("dialogSide"))[0] == 0);
        assertEquals(0, get("dialogLine"));
        assertEquals(string(lines[0]), labels[6][6]);
        game.tap(400, 240, 300);
        game.waitUntil("line 1", 5000, () -> ((int[]) get("dialogSide"))[1] == 0);
        assertEquals(1, get("dialogLine"));
        assertEquals(string(lines[0] + 1), labels[6][7]);
        game.tap(400, 240, 300);
        game.waitUntil("the dialog to close", 5000, () -> !shown(1));
        // After the last line, dialogLine is 2, and play (phase 1) starts.
        assertEquals(2, get("dialogLine"));
        assertEquals("play starts", 1, get("phase"));
    }

    /** The action button on stage info, then through the loading screen into the battle. */
    private void toBattle() throws Exception {
        game.press(5, 7);
        // The predicate taps at every poll while the loading scene (4) is up. The wait ends only
        // when the battle scene (14) has its players.
        game.waitUntil("the battle", 20000, () -> {
            if (cGame.sceneState == 4) {
                tapQuietly(400, 240);
            }
            return cGame.sceneState == 14 && cGame.players != null;
        });
    }

    /** The battle of the stage info shown, won by the enemy base's HP set to 0, then back to the hub. */
    private void winStage() throws Exception {
        game.press(5, 7);
        game.waitUntil("the fight", 20000, () -> {
            if (cGame.sceneState == 4) {
                tapQuietly(400, 240);
            } else if (shown(5) && ((int[]) get("screenMode"))[5] == 1) {
                tapQuietly(cell(16, 14)[2], cell(16, 14)[3]);
            }
            return cGame.sceneState == 14 && cGame.players != null && (int) get("phase") == 1;
        });
        // The write to the enemy base's HP is made while holding the monitor of
        // game.activity.game.frame(), so it cannot overlap code that locks the same object.
        synchronized (game.activity.game.frame()) {
            cGame.players[1].stats[10] = 0;
        }
        game.waitUntil("the result buttons", 10000, GameDriver::resultShown);
        // Taps the result screen's button that leads back to the hub.
        game.tap(540, 184, 500);
        game.waitUntil("the hub", 10000, () -> cGame.sceneState == 7);
    }

    /** Chapter 1 (the chapter shown is static and outlives a game), then stage 1's info page. */
    private void openStageOne() throws Exception {
        // Map cell 12 opens the chapter list, and cell 1 picks chapter 1, since cellIndex may
        // still hold another chapter from an earlier test.
        game.press(17, 12);
        game.waitView(15, 0);
        game.press(17, 1);
        game.waitView(15, 2);
        game.press(17, 13);
        game.waitView(14, 2);
    }

    /** Stage 1 of chapter 1 started from its info page, to the guide (stage rule 17: page 0). */
    private void toStageOneGuide() throws Exception {
        toHub(true);
        openStageOne();
        toBattle();
        // The guide is up once slot 5 is shown and its screenMode is 1.
        game.waitUntil("the guide", 10000, () -> shown(5) && ((int[]) get("screenMode"))[5] == 1);
    }

    /** From the start to the hub and the stage map of a player past the opening battle. */
    private void toHub(boolean tutorialsDone) throws Exception {
        // Creates the driver that every later step and tearDown use.
        game = GameDriver.toModeButtons();
        set("bonusMode", false);
        // The guided tutorials' state is static and outlives a game: a new player's, or done.
        set("tutorialDone", new boolean[]{tutorialsDone, tutorialsDone, tutorialsDone});
        set("guideStep", 0);
        set("tutorialText", 0);
        set("lastTutorialText", 0);
        // so is the last popup's action, which the hub's button 7 reads
        set("confirmAction", -1);
        // and a hint still open when a game ended (BattleTest's opening battle ends in the hub as
        // tutorial 1 begins): it would hold the next hint back and lend a dialog its text
        set("tutorialDialog", false);
        set("dialogTextId", -1);
        // Mode button 1 opens the hub on the stage map's detail.
        game.press(4, 1);
        game.waitView(15, 2);
    }

    private void waitHint(int text) throws Exception {
        // A hint counts as up only when slot 1 shows the given text with side 0 at 0, so a hint
        // still sliding in is not dismissed early.
        game.waitUntil("hint " + text, 5000, () -> shown(1) && (int) get("dialogTextId") == text
                && ((int[]) get("dialogSide"))[0] == 0);
    }

    /** A tap anywhere sends the hint out; the dialog screen then closes. */
    private void dismissHint() throws Exception {
        game.tap(400, 400, 300);
        game.waitUntil("the hint to close", 5000, () -> !shown(1));
    }

    /**
     * Turns an interrupt into an AssertionError, so the taps can be made inside wait predicates
     * and an interrupt fails the test.
     */
    private void tapQuietly(int x, int y) {
        try {
            game.tap(x, y, 100);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int[] stones() {
        // A copy, so assertions compare a snapshot and not the live array the game keeps changing.
        return ((int[]) get("currencies")).clone();
    }

    private static void stones(int points, int a, int b, int c) {
        // Writes into the live array in place, so the game sees the new counts at once.
        int[] counts = (int[]) get("currencies");
        counts[0] = points;
        counts[1] = a;
        counts[2] = b;
        counts[3] = c;
    }
}
