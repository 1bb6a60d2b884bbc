/*
 * Cost and growth tables for skills, character sub-stats, army strength and levels, all read by
 * row and column with no code of their own. Skill rows come in groups: the six unit types cost 2
 * points and 10 + 10 stones, their twelve upgrades 3 points and 20 + 20, and the six dark heroes 4
 * points and 40 + 40. The reset row costs no points and 20 + 20 stones. Each sub-stat cost is
 * (character + 5) × (level + 1) of every stone, so character 1 at level 2 pays 6 × 3 = 18 of each.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * Worked from stages: a level 3 hero with a level 2 companion has cap 11 + 4 = 15, health 900 +
 * 600 + 2000 = 3500 and bonus 6 + 7 + 30 = 43 %. In costs, a tier's first entry takes 100 / 50 = 2
 * stones and entry 9 takes 1000 / 50 = 20.
 */
interface UpgradeTable {
    /**
     * Cost of each skill in skill points and the three stones: rows 0-5 the unit types, 6-17 their
     * two upgrades (6 + 2b, 7 + 2b), 18-23 the dark heroes, row 24 a skill reset. Column 0 is what
     * a reset gives back (2, 3, 3, 4); at most two stone columns are non-zero, the most the skill
     * page shows.
     */
    int[][] shapes = new int[][]{
            {2, 10, 10, 0}, {2, 10, 10, 0}, {2, 10, 10, 0}, {2, 10, 10, 0}, {2, 10, 10, 0}, {2, 10, 10, 0},
            {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20},
            {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20}, {3, 0, 20, 20},
            {4, 40, 0, 40}, {4, 40, 0, 40}, {4, 40, 0, 40}, {4, 40, 0, 40}, {4, 40, 0, 40}, {4, 40, 0, 40},
            {0, 20, 20, 0}};
    /**
     * [character][sub-stat level 0-8] = the three stone costs of the next level.
     */
    int[][][] offsets = new int[][][]{
            {{5, 5, 5}, {10, 10, 10}, {15, 15, 15}, {20, 20, 20}, {25, 25, 25}, {30, 30, 30}, {35, 35, 35}, {40, 40, 40}, {45, 45, 45}},
            {{6, 6, 6}, {12, 12, 12}, {18, 18, 18}, {24, 24, 24}, {30, 30, 30}, {36, 36, 36}, {42, 42, 42}, {48, 48, 48}, {54, 54, 54}},
            {{7, 7, 7}, {14, 14, 14}, {21, 21, 21}, {28, 28, 28}, {35, 35, 35}, {42, 42, 42}, {49, 49, 49}, {56, 56, 56}, {63, 63, 63}},
            {{8, 8, 8}, {16, 16, 16}, {24, 24, 24}, {32, 32, 32}, {40, 40, 40}, {48, 48, 48}, {56, 56, 56}, {64, 64, 64}, {72, 72, 72}},
            {{9, 9, 9}, {18, 18, 18}, {27, 27, 27}, {36, 36, 36}, {45, 45, 45}, {54, 54, 54}, {63, 63, 63}, {72, 72, 72}, {81, 81, 81}},
            {{10, 10, 10}, {20, 20, 20}, {30, 30, 30}, {40, 40, 40}, {50, 50, 50}, {60, 60, 60}, {70, 70, 70}, {80, 80, 80}, {90, 90, 90}},
            {{11, 11, 11}, {22, 22, 22}, {33, 33, 33}, {44, 44, 44}, {55, 55, 55}, {66, 66, 66}, {77, 77, 77}, {88, 88, 88}, {99, 99, 99}}};
    /**
     * [0] the hero's and [1] the companion's growth per level 0-9: {army cap, base health, bonus %}.
     * A side's cap, health and bonus are row 0 plus row 1 (when it has a companion), plus 2000
     * health and 30 %; the enemy takes both rows at its stage level. The cap divides, so it is never
     * 0.
     */
    int[][][] stages = new int[][][]{
            {{8, 0, 0}, {9, 300, 2}, {10, 600, 4}, {11, 900, 6}, {12, 1200, 8}, {13, 1500, 10}, {14, 1800, 12}, {15, 2100, 14}, {16, 2400, 16}, {17, 2700, 18}},
            {{2, 200, 5}, {3, 400, 6}, {4, 600, 7}, {5, 800, 8}, {6, 1000, 9}, {7, 1200, 10}, {8, 1400, 11}, {9, 1600, 12}, {10, 1800, 13}, {11, 2000, 14}}};
    /**
     * Experience a character needs for each of its levels 1-9.
     */
    int[] thresholds = new int[]{100, 200, 300, 400, 500, 600, 700, 800, 900};
    /**
     * Experience an element tier needs for each level, in steps of the 50 a stone gives. Entry 9 is
     * read for a tier at level 9 before the cap check.
     */
    int[] costs = new int[]{100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
}
