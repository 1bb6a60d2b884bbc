/*
 * Holds three integer sequences of 17, 17 and 13 values, so readers must use each row's own
 * length.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface ScriptTable {
	int[][] sequenceTable = new int[][]{
	{ 1, 15, 2, 13, 78, 14, 2, 13, -1, 14, 0, 1, 79, 3, -1, 7, 80	},
    { 1, 3, -1, 6, 81, 13, 0, 2, 82, 13, 2, 17, 83, 3, -1, 7, 84	},
    { 1, 11, 0, 1, 85, 11, 2, 35, -1, 3, -1, 7, 86	}
	};
}
