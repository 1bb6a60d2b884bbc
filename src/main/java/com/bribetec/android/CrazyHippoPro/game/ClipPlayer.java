/*
 * Wraps one prepared MediaPlayer and its temporary file behind JSR-135 style calls. state records
 * the JSR-135 state and guards each call, so a call made in the wrong state does nothing. The
 * completion listener counts down loops and either queues the next pass or drops back to
 * prefetched; close releases the player and deletes the file.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import java.io.File;

/**
 * Plays one clip through MediaPlayer, with the JSR-135 player states: 100 unrealized,
 * 200 realized, 300 prefetched, 400 started, 0 closed. The clip is prepared when it is made.
 */
final class ClipPlayer {
    private final MediaPlayer player;
    private final File file;
    /**
     * Volatile because the completion listener, which may run on another thread, reads and writes
     * it.
     */
    private volatile int state = 100;
    private int loopCount = 1;
    private int loopsLeft;

    ClipPlayer(MediaPlayer player, File file) {
        this.player = player;
        this.file = file;
        // At the end of a pass: play again while loops are left (forever for -1), else stop as
        // JSR-135 does. The next pass starts as a message of its own, after this one has ended.
        player.setOnCompletionListener(mp -> {
            // Example: setLoopCount(3) then start gives loopsLeft 3; the first two passes leave 2
            // and 1 and queue a replay, the third leaves 0 and ends in state 300.
            if (loopCount < 0 || --loopsLeft > 0) {
                new Handler(Looper.myLooper()).post(this::replay);
            }
            else if (state == 400) {
                state = 300;
            }
        });
    }

    /** The next pass, unless the clip was stopped or started again meanwhile. */
    private void replay() {
        if (state == 400 && !player.isPlaying()) {
            player.start();
        }
    }

    void realize() {
        if (state == 100) {
            state = 200;
        }
    }

    void prefetch() {
        if (state == 100 || state == 200) {
            state = 300;
        }
    }

    /** Plays from where it stopped (from the start once it has ended). */
    void start() {
        if (state != 400) {
            // The loop count is reloaded on every start, so a clip that was stopped and started
            // again plays its full count once more.
            loopsLeft = loopCount;
            player.start();
            state = 400;
        }
    }

    /** Pauses; start goes on from here. */
    void stop() {
        if (state == 400) {
            player.pause();
            state = 300;
        }
    }

    void deallocate() {
        stop();
        if (state == 300) {
            state = 200;
        }
    }

    void close() {
        if (state != 0) {
            player.release();
            file.delete();
            state = 0;
        }
    }

    /** -1 plays forever. */
    void setLoopCount(int count) {
        loopCount = count;
    }

    /** Microseconds. */
    void setMediaTime(long micros) {
        // Microseconds to milliseconds: 2,500,000 seeks to 2500.
        player.seekTo((int) (micros / 1000));
    }

    int getState() {
        return state;
    }
}
