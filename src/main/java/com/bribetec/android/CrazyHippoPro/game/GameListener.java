/*
 * Holds one shared constant, the screen width in game pixels.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface GameListener {
    /**
     * Screen width in game pixels, the same 800 as Settings.screenWidth.
     */
    int width = 800;
}
