/*
 * Declares getSize for objects that can report a size.
 */
package com.bribetec.android.CrazyHippoPro.game;

interface GameObject {
    int getSize();
}
