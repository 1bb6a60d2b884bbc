/*
 * Holds a fixed table of twelve int ids, read by position.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface SoundIds {
    public static int[] soundIds = new int[]{586, 587, 592, 590, 591, 596, 588, 589, 589, 589, 595, 597};
}
