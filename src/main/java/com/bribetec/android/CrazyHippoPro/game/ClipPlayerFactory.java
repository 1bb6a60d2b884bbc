/*
 * Builds a ClipPlayer from a stream by copying its bytes to a temporary cache file, which the
 * returned ClipPlayer then owns and deletes on close.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.media.MediaPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ClipPlayerFactory {
    private ClipPlayerFactory() {
    }

    /**
     * A prepared player of the clip's bytes, which go to a file in the app's cache (MediaPlayer
     * plays files, not streams); null when they can't be played. MediaPlayer finds the format
     * from the bytes, so the content type is not needed.
     */
    static ClipPlayer create(InputStream in, String type) {
        File file = null;
        MediaPlayer player = new MediaPlayer();
        try {
            // ResourceLoader.context must already be set here.
            file = File.createTempFile("clip", null, ResourceLoader.context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                // Copies in 4096-byte pieces until read returns no more bytes.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            player.setDataSource(file.getPath());
            player.prepare();
            return new ClipPlayer(player, file);
        }
        catch (IOException | RuntimeException e) {
            player.release();
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }
}
