/*
 * Constant tables for the stage and character screens, read by index and holding no code of their
 * own. ids gives each character row its three sub-stat icon frames and text ids, and column 0
 * repeats the row number. pairs and counts give each of the four element tiers its texts and its
 * {base, per level} values. dialogs gives a stage dialog's first text id and its portraits. Rows
 * of ids and dialogs are picked by character or dialog number, so their order must stay as it is.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface StageData {
    /**
     * One row per character. Its three sub-stats are the group cards GameConfig.comboTable[c][0-2]
     * (g): columns 1-3 hold icon frame g plus 24, columns 4-6 the card's text 487 + 2g, whose next
     * id is the description. Column 0 is the character.
     */
    int[][] ids = new int[][]{
            {0, 24, 26, 29, 487, 491, 497},
            {1, 30, 31, 32, 499, 501, 503},
            {2, 39, 40, 41, 517, 519, 521},
            {3, 45, 46, 47, 529, 531, 533},
            {4, 42, 43, 44, 523, 525, 527},
            {5, 33, 34, 35, 505, 507, 509},
            {6, 36, 37, 38, 511, 513, 515}};
    /**
     * Name and label text ids of the four element tiers.
     */
    int[][] pairs = new int[][]{{475, 476}, {477, 478}, {479, 480}, {481, 482}};
    /**
     * Per tier {base, per level}: tier 0 adds health to every unit, tiers 1-3 a damage bonus in %.
     */
    int[][] counts = new int[][]{{0, 50}, {10, 5}, {10, 5}, {10, 5}};
    /**
     * One row per dialog, picked by a stage's rule 15 or 16: the first text id, then the portrait of
     * each line (above 28 speaks from the right). Rows 0-6 open the boss stage of each map page,
     * row 7 follows the opening battle.
     */
    int[][] dialogs = new int[][]{
            {24, 0, 29}, {26, 0, 30}, {28, 0, 31}, {30, 0, 32}, {32, 0, 33}, {34, 0, 34}, {36, 0, 35},
            {38, 0, 35}};
}
