/*
 * Sets up the window, view, host and game in onCreate, then forwards the Activity's lifecycle, key
 * and touch events to the game. Android key codes pass through j2meKey, and touches are scaled
 * from view pixels to the Settings game size before they reach the pointer hooks. onDestroy ends
 * the game loop through cGame.exitCode and waits a bounded time for the game thread.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The launcher Activity: a full-screen view showing the game's canvas, the game thread, touches
 * scaled to game pixels and keys as J2ME key codes.
 */
public class GameActivity extends Activity {
    cGame game;
    GameHost host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The context is set before the game is made, because ResourceLoader, ClipPlayerFactory
        // and RecordStorage read it.
        ResourceLoader.context = getApplicationContext();
        View view = new GameView();
        setContentView(view);
        host = new GameHost(view);
        game = new cGame(this, host);
        game.startGame();
    }

    @Override
    protected void onPause() {
        super.onPause();
        game.onHide();
    }

    /** resume() goes on only when the game was paused (also by an earlier Activity: its state is static). */
    @Override
    protected void onResume() {
        super.onResume();
        game.resume();
    }

    /** Ends the game loop the game's own way and waits for the thread. */
    @Override
    protected void onDestroy() {
        // exitCode is set before waiting, and the wait is capped at 2000 ms, so onDestroy returns
        // even if the game thread has not ended.
        cGame.exitCode = -1;
        Thread t = game.loopThread;
        if (t != null) {
            try {
                t.join(2000);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int code = j2meKey(keyCode);
        // Keys with no game code, such as the volume keys, keep their default handling.
        if (code == 0) {
            return super.onKeyDown(keyCode, event);
        }
        game.markUnlocked(code);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int code = j2meKey(keyCode);
        if (code == 0) {
            return super.onKeyUp(keyCode, event);
        }
        game.markLocked(code);
        return true;
    }

    /** The J2ME code of an Android key, 0 for keys the game has none for. */
    static int j2meKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return -5;
            case KeyEvent.KEYCODE_MENU:
                return -6;
            case KeyEvent.KEYCODE_BACK:
                return -7;
            case KeyEvent.KEYCODE_DEL:
                return -8;
            case KeyEvent.KEYCODE_STAR:
                return '*';
            case KeyEvent.KEYCODE_POUND:
                return '#';
            default:
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    // Digit keys map to their characters: KEYCODE_5 gives '0' + 5, the code 53.
                    return '0' + keyCode - KeyEvent.KEYCODE_0;
                }
                return 0;
        }
    }

    /** Shows the host's canvas and passes touches on in game pixels. */
    private final class GameView extends View {
        GameView() {
            super(GameActivity.this);
        }

        @Override
        protected void onDraw(Canvas c) {
            host.draw(c);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Scales by the view's real size: in a 1600-wide view, x 400 becomes 400 * 800 / 1600
            // = 200 when Settings.screenWidth is 800.
            int x = (int) (e.getX() * Settings.screenWidth / getWidth());
            int y = (int) (e.getY() * Settings.screenHeight / getHeight());
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    game.onPointerDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    game.onPointerDrag(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                // A cancelled gesture ends like a lift, so the game is not left with a pointer
                // held down; other actions, such as a second finger, are ignored.
                case MotionEvent.ACTION_CANCEL:
                    game.onPointerUp(x, y);
                    break;
                default:
                    break;
            }
            // Returning true keeps the move and up events of the gesture coming to this view.
            return true;
        }
    }
}
