/*
 * Compile-time constants: Java inlines them into each class that reads them, so a change takes
 * effect only once those classes are compiled again.
 */
package com.bribetec.android.CrazyHippoPro.game;

/**
 * Start-up constants of the canvas. Several mirror a Settings field and must keep its value: fps is
 * Settings.fpsLimit, the size is Settings.screenWidth by screenHeight, multiPlayer and players are
 * Settings.autoPlay and playSpeed, and fixedShift is Settings.animSteps, the shift that roundShift
 * undoes.
 */
interface Config {
    int fps = 25;
    int screenWidth = 800;
    int screenHeight = 480;
    /**
     * Allocates the per-key buffers that paint fills while Settings.showTimer is set.
     */
    boolean gcFlag = true;
    boolean gcOnRelease = false;
    /**
     * Pointer states are recorded only when this is set.
     */
    boolean multiPlayer = true;
    int players = 1;
    int fixedShift = 8;
}
