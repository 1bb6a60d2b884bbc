/*
 * Checks the static game tables against the shapes and ranges their readers rely on, without
 * starting the game. Each test walks one group, namely stage rules and the layout tables they
 * index, upgrade costs and level tables, stage data text and frame ids, and settings that must
 * agree with Config. Most range checks go through in, so a failure prints the value together with
 * the stage, column or table it came from.
 */
package com.bribetec.android.CrazyHippoPro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walks the data tables by the rules their readers state. */
public class DataTablesTest {

    /**
     * Bounds are inclusive: in(v, 0, n - 1, ...) is how a column is checked to be a valid index
     * into a table of n rows.
     */
    private static void in(int v, int lo, int hi, String what) {
        assertTrue(what + " = " + v, v >= lo && v <= hi);
    }

    @Test
    public void stageRulesIndexTheirTablesOnEveryStage() {
        int[][] rules = StageLayout.stageRules;
        // 7 map pages of 6 stages, then the opening battle at 42
        assertEquals(43, rules.length);
        // One flag per reward id 0..10; across stages 0..41 each id must be given exactly once.
        boolean[] rewarded = new boolean[11];
        // Counts, per map page (page = s / 6, so stage 13 is on page 2), each type 1..4 from
        // column 24; a type may appear at most once per page.
        int[][] modesOnPage = new int[7][5];
        for (int s = 0; s < rules.length; s++) {
            int[] r = rules[s];
            String at = "stage " + s + " col ";
            assertEquals(27, r.length);
            in(r[0], 1, 7, at + 0);
            // Column 1 is an enemy level and indexes the rows of UpgradeTable.stages[0].
            in(r[1], 0, UpgradeTable.stages[0].length - 1, at + 1);
            in(r[2], 0, 100, at + 2);
            in(r[9], 0, StageLayout.gridSizes.length - 1, at + 9);
            in(r[14], 0, StageLayout.gridSizes.length - 1, at + 14);
            in(r[11], 0, StageLayout.tileSlots.length - 1, at + 11);
            // Columns with a lower bound of -1 admit -1 as well as a real index into their table.
            in(r[12], -1, StageLayout.tileIndices.length - 1, at + 12);
            in(r[15], -1, StageData.dialogs.length - 1, at + 15);
            in(r[16], -1, StageData.dialogs.length - 1, at + 16);
            in(r[17], -1, 6, at + 17);
            in(r[23], 1, 20, at + 23);
            in(r[24], 0, 4, at + 24);
            in(r[25], -1, StageLayout.tileFlags.length - 1, at + 25);
            in(r[26], -1, 10, at + 26);
            // Stage 42, the opening battle, is left out of the reward, page and level-order
            // checks.
            if (s < 42) {
                if (r[26] >= 0) {
                    assertTrue("reward twice " + r[26], !rewarded[r[26]]);
                    rewarded[r[26]] = true;
                }
                if (r[24] > 0) {
                    // The post-increment yields the old count, so the first use of a type on a
                    // page compares 0 and passes, and a second use compares 1 and fails.
                    assertEquals("type " + r[24] + " twice on page " + s / 6, 0, modesOnPage[s / 6][r[24]]++);
                }
                if (s > 0) {
                    // From one stage to the next the enemy level may stay or rise but never fall.
                    assertTrue("enemy level falls at " + s, r[1] >= rules[s - 1][1]);
                }
            }
        }
        for (int k = 0; k < rewarded.length; k++) {
            assertTrue("reward " + k + " never given", rewarded[k]);
        }
        // Each gridSizes row holds six shares of 0..10 whose sum is 1..10, then a seventh value of
        // -1..5.
        for (int[] mix : StageLayout.gridSizes) {
            assertEquals(7, mix.length);
            int sum = 0;
            for (int i = 0; i < 6; i++) {
                in(mix[i], 0, 10, "share");
                sum += mix[i];
            }
            in(sum, 1, 10, "shares");
            in(mix[6], -1, 5, "special");
        }
        // Every tileSlots entry is a non-empty list of waves; a wave's second value indexes
        // gridSizes, tying each wave to a share row checked above.
        for (int[][] waves : StageLayout.tileSlots) {
            assertTrue(waves.length > 0);
            for (int[] w : waves) {
                in(w[0], 1, 99, "wave count");
                in(w[1], 0, StageLayout.gridSizes.length - 1, "wave mix");
                in(w[2], 0, 99, "wave spawns");
            }
        }
        for (int[] skills : StageLayout.tileIndices) {
            for (int k : skills) {
                in(k, 0, 23, "enemy skill");
            }
        }
        // tileFlags rows are flat triples (kind, element, level), one to five of them; a row of 9
        // values is 3 cards.
        for (int[] cards : StageLayout.tileFlags) {
            assertEquals(0, cards.length % 3);
            in(cards.length / 3, 1, 5, "cards");
            for (int m = 0; m < cards.length; m += 3) {
                in(cards[m], 0, 2, "card kind");
                in(cards[m + 1], 0, 3, "card element");
                in(cards[m + 2], 0, 9, "card level");
            }
        }
    }

    @Test
    public void upgradeTablesCoverEveryLevelAndCharacter() {
        // Points per skill group, looked up below by skill index.
        int[] refund = {2, 3, 3, 4};
        assertEquals(25, UpgradeTable.shapes.length);
        for (int k = 0; k < UpgradeTable.shapes.length; k++) {
            int[] cost = UpgradeTable.shapes[k];
            assertEquals(4, cost.length);
            // Counts how many of the three stone slots are nonzero; a skill may need at most two
            // kinds.
            int stones = (cost[1] != 0 ? 1 : 0) + (cost[2] != 0 ? 1 : 0) + (cost[3] != 0 ? 1 : 0);
            in(stones, 0, 2, "stone kinds of skill " + k);
            // Only the first 24 shapes are matched to a refund; shape 24 is checked for its stones
            // alone. The index is 0 for k < 6, 1 + (k & 1) for 6..17 and 3 after, so k = 7 expects
            // refund[2] = 3 and k = 20 expects refund[3] = 4.
            if (k < 24) {
                // a reset gives back 2, 3, 3 and 4 points for skills h, 2h+6, 2h+7 and h+18
                assertEquals("points of skill " + k, refund[k < 6 ? 0 : k < 18 ? 1 + (k & 1) : 3], cost[0]);
            }
        }
        // offsets is 7 characters by 9 levels by 3 values, each 1..255 and never falling as the
        // level rises.
        assertEquals(7, UpgradeTable.offsets.length);
        for (int c = 0; c < 7; c++) {
            assertEquals(9, UpgradeTable.offsets[c].length);
            for (int l = 0; l < 9; l++) {
                for (int i = 0; i < 3; i++) {
                    in(UpgradeTable.offsets[c][l][i], 1, 255, "offsets");
                    if (l > 0) {
                        assertTrue(UpgradeTable.offsets[c][l][i] >= UpgradeTable.offsets[c][l - 1][i]);
                    }
                }
            }
        }
        // levels cap at 9, so ten rows; a side's cap divides and is never 0
        assertEquals(2, UpgradeTable.stages.length);
        // From one level to the next, the hero's and mate's first values summed may hold but must
        // not fall, and their second values summed must strictly grow.
        for (int l = 0; l < 10; l++) {
            int[] hero = UpgradeTable.stages[0][l];
            int[] mate = UpgradeTable.stages[1][l];
            assertEquals(3, hero.length);
            assertEquals(3, mate.length);
            assertTrue(hero[0] > 0);
            if (l > 0) {
                int[] was = UpgradeTable.stages[0][l - 1];
                assertTrue("enemy stronger at level " + l, hero[0] + mate[0] >= was[0] + UpgradeTable.stages[1][l - 1][0]
                        && hero[1] + mate[1] > was[1] + UpgradeTable.stages[1][l - 1][1]);
            }
        }
        // These and frameOffsets must be positive from index 1 on and never fall; index 0 is only
        // bounded from above by index 1.
        assertTrue(UpgradeTable.thresholds.length >= 9);
        assertTrue(UpgradeTable.costs.length >= 10);
        for (int[] table : new int[][]{UpgradeTable.thresholds, UpgradeTable.costs, FrameData.frameOffsets}) {
            for (int l = 1; l < table.length; l++) {
                assertTrue(table[l] > 0 && table[l] >= table[l - 1]);
            }
        }
    }

    @Test
    public void stageDataPointsAtTextsAndFrames() {
        // Text ids lie in 0..2^maxCombo - 1; a maxCombo of 10, for instance, would allow 0..1023.
        int texts = 1 << Settings.maxCombo;
        assertEquals(7, StageData.ids.length);
        for (int c = 0; c < 7; c++) {
            int[] row = StageData.ids[c];
            assertEquals(7, row.length);
            for (int i = 0; i < 3; i++) {
                // Icon frames must lie 24 above 0, so values 24..1023 pass; sub-stat texts get one
                // added first, which lets -1 through.
                in(row[1 + i] - 24, 0, 999, "icon frame");
                in(row[4 + i] + 1, 0, texts - 1, "sub-stat text");
                // Character c also owns rewardTable rows c*3 to c*3+2, each of three values.
                assertEquals(3, GameConfig.rewardTable[c * 3 + i].length);
            }
        }
        assertEquals(4, StageData.pairs.length);
        assertEquals(4, StageData.counts.length);
        for (int t = 0; t < 4; t++) {
            in(StageData.pairs[t][0], 0, texts - 1, "tier name");
            in(StageData.pairs[t][1], 0, texts - 1, "tier label");
            assertEquals(2, StageData.counts[t].length);
        }
        for (int[] d : StageData.dialogs) {
            assertTrue(d.length >= 2);
            // d[0] + d.length - 2 must still be a valid text id: d[0] = 500 with length 4 reaches
            // 502.
            in(d[0] + d.length - 2, 0, texts - 1, "dialog text");
        }
        for (int[] combo : GameConfig.comboTable) {
            for (int g : combo) {
                // Every id in a combo must point at a levelTable row whose first value is not -1.
                assertTrue(GameConfig.levelTable[g][0] != -1);
            }
        }
    }

    @Test
    public void settingsAndConfigAgree() {
        // saves are written in parts when recordSize > 0 and read in parts when chunkCount > 0
        assertEquals(Settings.recordSize > 0, Settings.chunkCount > 0);
        // chunkCount must cover cellCount, maxEntryBits must cover maxCombo, and gridSize must
        // cover tileSize.
        assertTrue(Settings.chunkCount >= Settings.cellCount);
        assertTrue(Settings.maxEntryBits >= Settings.maxCombo);
        assertTrue(Settings.gridSize >= Settings.tileSize);
        // Settings and Config hold the same values under different names, so each pair must match.
        assertEquals(Settings.fpsLimit, Config.fps);
        assertEquals(Settings.animSteps, Config.fixedShift);
        assertEquals(Settings.screenWidth, Config.screenWidth);
        assertEquals(Settings.screenHeight, Config.screenHeight);
        assertEquals(Settings.autoPlay, Config.multiPlayer);
        assertEquals(Settings.playSpeed, Config.players);
        // itemTable[7][1] must be half the screen width: a width of 800 gives 400.
        assertEquals(Settings.screenWidth >> 1, GameConfig.itemTable[7][1]);
    }
}
