/*
 * Opens asset files through the Context that GameActivity stores in context, which must be set
 * before the first call; a leading slash is dropped because asset paths are relative.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;

/** Reads the APK's assets (src/main/assets); "/480_800/1" is the asset "480_800/1". */
final class ResourceLoader {
    /** The application context, set by GameActivity before the game is made. */
    static Context context;

    private ResourceLoader() {
    }

    /** Null when there is no such asset. */
    static InputStream getResourceAsStream(String path) {
        try {
            return context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
        }
        catch (IOException e) {
            return null;
        }
    }
}
