/*
 * Holds four fixed integer tables that the classes in this package share through an interface.
 * Each table is an array of rows, and every row in a table has the same width: five ints in
 * itemTable, sixteen in levelTable, and three in comboTable and rewardTable. Readers index a table
 * by row, then by column. Only itemTable takes a value from other code, and it reads that value
 * once, when the interface is first initialised. The array references are final, but the cells are
 * not, so a write to any cell is seen by every reader.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * The interface is not public, so only code in this package can name these tables. Interface
 * fields are implicitly public, static and final.
 */
interface GameConfig {
	/**
	 * 25 rows of five ints. In 23 rows the second and third values are -1. Row 7 holds
	 * GameListener.width >> 1 and 100 there, and row 19 holds -100 and -100 with 0 as its last
	 * value. Row 7's cell is computed on the first read of any table here. With a width of 800 it
	 * holds 800 >> 1 = 400, and it stays 400 if width changes later.
	 */
	int[][] itemTable = new int[][]{{
    		41,
    		-1,
    		-1,
    		5000,
    		11
    }, {
    		44,
    		-1,
    		-1,
    		5000,
    		10
    }, {
    		82,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		79,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		85,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		73,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		70,
    		-1,
    		-1,
    		3000,
    		10
    }, {
    		97,
    		GameListener.width >> 1,
    		100,
    		8000,
    		9
    }, {
    		67,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		55,
    		-1,
    		-1,
    		5000,
    		10
    }, {
    		88,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		64,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		61,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		58,
    		-1,
    		-1,
    		5000,
    		9
    }, {
    		52,
    		-1,
    		-1,
    		5000,
    		10
    }, {
    		48,
    		-1,
    		-1,
    		2000,
    		10
    }, {
    		76,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		91,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		94,
    		-1,
    		-1,
    		10000,
    		10
    }, {
    		100,
    		-100,
    		-100,
    		5000,
    		0
    }, {
    		1,
    		-1,
    		-1,
    		1000,
    		9
    }, {
    		103,
    		-1,
    		-1,
    		10000,
    		9
    }, {
    		106,
    		-1,
    		-1,
    		25,
    		26
    }, {
    		110,
    		-1,
    		-1,
    		1000,
    		10
    }, {
    		113,
    		-1,
    		-1,
    		10000,
    		10
    }
};

	/**
	 * 26 rows of sixteen ints. Rows 1, 3 and 4 hold -1 in columns 0, 3 and 6, 1 in column 14, and
	 * zero elsewhere. Every other row starts with 0. Across those 23 rows the second value differs
	 * in each row, covering 0 to 24 except 7 and 23. In each row, columns 7 and 12 are either both
	 * negative or both non-negative: row 6 holds -40 and -180, and row 0 holds 20 and 150.
	 */
	int[][] levelTable = new int[][]{{
    		0,
    		19,
    		1,
    		1,
    		9,
    		-1,
    		0,
    		20,
    		0,
    		1,
    		1000,
    		12,
    		150,
    		1000,
    		1,
    		300
    }, {
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		1,
    		0
    }, {
    		0,
    		9,
    		-1,
    		-1,
    		0,
    		0,
    		1,
    		500,
    		0,
    		4,
    		2500,
    		0,
    		0,
    		0,
    		1,
    		150
    }, {
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		1,
    		0
    }, {
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		0,
    		1,
    		0
    }, {
    		0,
    		14,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		25,
    		0,
    		3,
    		5000,
    		12,
    		75,
    		1000,
    		1,
    		300
    }, {
    		0,
    		15,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-40,
    		0,
    		1,
    		500,
    		12,
    		-180,
    		500,
    		0,
    		350
    }, {
    		0,
    		21,
    		-1,
    		0,
    		7,
    		1,
    		0,
    		150,
    		0,
    		2,
    		10000,
    		16,
    		500,
    		0,
    		0,
    		250
    }, {
    		0,
    		5,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		1,
    		0,
    		2,
    		10000,
    		17,
    		3,
    		0,
    		1,
    		200
    }, {
    		0,
    		13,
    		-1,
    		-1,
    		0,
    		0,
    		1,
    		500,
    		0,
    		3,
    		6000,
    		0,
    		0,
    		0,
    		0,
    		300
    }, {
    		0,
    		3,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-10,
    		0,
    		2,
    		10000,
    		13,
    		-50,
    		0,
    		0,
    		250
    }, {
    		0,
    		12,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-31,
    		0,
    		1,
    		500,
    		12,
    		-270,
    		500,
    		0,
    		400
    }, {
    		0,
    		17,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-33,
    		0,
    		1,
    		1000,
    		12,
    		-190,
    		1000,
    		0,
    		200
    }, {
    		0,
    		11,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-6,
    		0,
    		2,
    		5000,
    		12,
    		-55,
    		1000,
    		0,
    		250
    }, {
    		0,
    		2,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-1,
    		0,
    		2,
    		10000,
    		17,
    		-3,
    		0,
    		0,
    		200
    }, {
    		0,
    		0,
    		-1,
    		1,
    		17,
    		10,
    		0,
    		-4,
    		0,
    		3,
    		5000,
    		12,
    		-16,
    		1000,
    		0,
    		350
    }, {
    		0,
    		24,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-20,
    		0,
    		2,
    		10000,
    		21,
    		-100,
    		0,
    		0,
    		150
    }, {
    		0,
    		8,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-20,
    		0,
    		1,
    		500,
    		12,
    		-200,
    		500,
    		0,
    		200
    }, {
    		0,
    		6,
    		-1,
    		-1,
    		0,
    		0,
    		1,
    		500,
    		0,
    		4,
    		3500,
    		0,
    		0,
    		0,
    		1,
    		200
    }, {
    		0,
    		1,
    		5,
    		-1,
    		0,
    		0,
    		1,
    		500,
    		0,
    		2,
    		5500,
    		2,
    		700,
    		-1,
    		0,
    		200
    }, {
    		0,
    		16,
    		-1,
    		-1,
    		0,
    		0,
    		1,
    		-50,
    		0,
    		2,
    		10000,
    		16,
    		-500,
    		0,
    		1,
    		350
    }, {
    		0,
    		4,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-30,
    		0,
    		1,
    		1000,
    		12,
    		-230,
    		1000,
    		0,
    		300
    }, {
    		0,
    		18,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		-4,
    		0,
    		2,
    		5000,
    		12,
    		-22,
    		1000,
    		0,
    		250
    }, {
    		0,
    		10,
    		-1,
    		-1,
    		0,
    		0,
    		0,
    		25,
    		0,
    		1,
    		1500,
    		12,
    		165,
    		1500,
    		1,
    		250
    }, {
    		0,
    		20,
    		1,
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		0,
    		1000,
    		0,
    		0,
    		0,
    		1,
    		0
    }, {
    		0,
    		22,
    		1,
    		-1,
    		0,
    		0,
    		-1,
    		0,
    		0,
    		0,
    		1000,
    		0,
    		0,
    		0,
    		1,
    		0
    }
};

	/**
	 * The first seven rows use 21 distinct values from 0 to 23, each once. The last row reuses one
	 * value each from rows 2, 6 and 4. The values 1, 3 and 4 appear in no row.
	 */
	int[][] comboTable = new int[][]{
    {	0,	2,	5	},
    {	6,	7,	8	},
    {	15,	16,	17	},
    {	21,	22,	23	},
    {	18,	19,	20	},
    {	9,	10,	11	},
    {	12,	13,	14	},
    {	15,	13,	20	}
};

	/**
	 * 21 rows of three ints whose third value is 0, 1 or 2. Rows 1, 12, 13 and 15 are marked 1 and
	 * pair a first value between 2500 and 8000 with 500. Rows 4, 14 and 16 are marked 2 and hold
	 * 20 and 3. In every row the first value is larger than the second.
	 */
	int[][] rewardTable = new int[][]{{
    		150,
    		20,
    		0
    }, {
    		2500,
    		500,
    		1
    }, {
    		200,
    		25,
    		0
    }, {
    		180,
    		40,
    		0
    }, {
    		20,
    		3,
    		2
    }, {
    		3,
    		1,
    		0
    }, {
    		80,
    		20,
    		0
    }, {
    		100,
    		20,
    		0
    }, {
    		200,
    		32,
    		0
    }, {
    		230,
    		30,
    		0
    }, {
    		110,
    		30,
    		0
    }, {
    		165,
    		25,
    		0
    }, {
    		3500,
    		500,
    		1
    }, {
    		8000,
    		500,
    		1
    }, {
    		20,
    		3,
    		2
    }, {
    		6000,
    		500,
    		1
    }, {
    		20,
    		3,
    		2
    }, {
    		270,
    		31,
    		0
    }, {
    		190,
    		33,
    		0
    }, {
    		125,
    		28,
    		0
    }, {
    		3,
    		1,
    		0
    }
};
}
