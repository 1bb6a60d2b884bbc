/*
 * Holds two int tables of matching shape, one row of three entries and one of four.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface ClipData {
    int[][] clipRanges = new int[][]{{0, 1, 2}, {3, 4, 5, 6}};
    int[][] clipFrames = new int[][]{{598, 599, 600}, {601, 602, 603, 604}};
}
