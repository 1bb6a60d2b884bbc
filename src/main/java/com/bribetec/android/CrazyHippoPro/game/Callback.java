/*
 * Interface constants giving screen, field and icon sizes in game pixels, inlined into every class
 * that reads them.
 */
package com.bribetec.android.CrazyHippoPro.game;

/** Sizes shared by the game classes, in game pixels. */
interface Callback {
    /** The visible screen. */
    int VIEW_WIDTH = 800;
    int VIEW_HEIGHT = 480;
    /** The battle field, on which units and shots take a y of 100 to FIELD_HEIGHT - 100. */
    int FIELD_HEIGHT = 480;
    /** Width of an icon put in place of a ^NN marker in a text line. */
    int iconWidth = 20;
}
