package com.bribetec.android.CrazyHippoPro.game;

// TEMP-STUB file: delete once Sound.pause/resume callers are joined.
class Sound {
    static void pause(int a0) { } // TEMP-STUB
    static void resume(int a0) { } // TEMP-STUB
}
