/*
 * Holds the game's back bitmap and the hooks the Activity drives. Each frame, the game thread
 * calls updateFrame, which hands on any waiting payment answer and resets clip and colour. It then
 * lets the subclass paint into the bitmap under the bitmap's lock and asks the host view to
 * redraw; GameHost.draw takes the same lock to copy the bitmap out. Frames are painted only after
 * setActive(true), and an answer stored by handleDialog waits in payAnswer until the next
 * updateFrame.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.graphics.Bitmap;
import android.os.Looper;

/**
 * The canvas the game draws on: a back bitmap of the game size (Settings.screenWidth by
 * screenHeight) that the GameHost's view shows scaled. updateFrame paints one frame into it on the
 * calling thread. The hooks are called by GameActivity: touches in game pixels, keys as J2ME codes.
 */
public abstract class BaseCanvas {
    /**
     * Sized once from Settings in the constructor, so Settings must hold the screen size before a
     * canvas is made; it is also the lock shared by painting, flushFrame and GameHost.draw.
     */
    private final Bitmap frame;
    private final Graphics frameGraphics;
    private volatile boolean active;
    /** The host whose view shows this canvas, set by GameHost.attach. */
    GameHost shownOn;
    /**
     * The game thread: the one without a Looper that makes the canvas active (run() does so first),
     * so GameActivity can wait for its end.
     */
    volatile Thread loopThread;
    /** The payment service's answer to pay code payCode not yet passed on: 1 paid, -1 refused. */
    private volatile int payAnswer;
    /**
     * Written before the volatile payAnswer in handleDialog, so a thread that sees the answer also
     * sees this code.
     */
    private String payCode;

    public BaseCanvas() {
        frame = Bitmap.createBitmap(Settings.screenWidth, Settings.screenHeight, Bitmap.Config.ARGB_8888);
        frameGraphics = new Graphics(frame);
    }

    /** Draws one whole frame. */
    protected abstract void paint(Graphics g);

    protected void onPointerDown(int x, int y) {
    }

    protected void onPointerDrag(int x, int y) {
    }

    protected void onPointerUp(int x, int y) {
    }

    protected void onSizeChanged(int w, int h) {
    }

    /** The Activity was hidden. */
    protected void onHide() {
    }

    protected void pause() {
    }

    /** Key pressed. */
    protected void markUnlocked(int keyCode) {
    }

    /** Key released. */
    protected void markLocked(int keyCode) {
    }

    /** The payment service's refusal or cancel of a purchase. */
    protected boolean handleMenuItem(String label, int enabled) {
        return false;
    }

    /** The payment service's success. */
    protected boolean onPurchaseComplete(String result) {
        return false;
    }

    /*
     * The payment hooks hand on to the payment service's stand-in (stubs/PaymentService); the
     * other service hooks answer as an absent service does: nothing shown or shared.
     */

    /**
     * The payment request for the item of pay code label. The service's answer reaches the game
     * on the game thread before the next frame, through onPurchaseComplete or handleMenuItem.
     */
    protected boolean handleDialog(boolean dialogType, boolean cleanupFlag, String label) {
        // The code is stored first and the answer, 1 or -1, last, since updateFrame treats a
        // non-zero payAnswer as the signal that both are ready.
        payCode = label;
        payAnswer = PaymentService.pay(label) ? 1 : -1;
        return true;
    }

    /** Whether the device lets the game play sound. */
    protected boolean CM_isSoundOpen() {
        return true;
    }

    protected int GetMoneyPointers() {
        return PaymentService.points();
    }

    protected boolean SpendMoneyPointers(int amount) {
        return PaymentService.spendPoints(amount);
    }

    protected boolean ShowMoneyAd() {
        return PaymentService.showAd();
    }

    protected boolean ShareGame() {
        return false;
    }

    protected boolean ScreenShot() {
        return false;
    }

    /** No service exit prompt here: false leaves the exit question to the game. */
    protected boolean ExitGameTips() {
        return false;
    }

    protected boolean ZhiFuMoneyAd(int amount) {
        return PaymentService.pay(amount);
    }

    /** No sensor here. */
    protected int GetSensorValue() {
        return 0;
    }

    /** Frames are painted and shown only while the canvas is active. */
    public void setActive(boolean on) {
        active = on;
        // Only a thread without a Looper is taken as the game thread, so a call from the UI
        // thread, which has one, leaves loopThread as it was.
        if (Looper.myLooper() == null) {
            loopThread = Thread.currentThread();
        }
    }

    /** False: frames always go to the back bitmap, so the game needs no buffer of its own. */
    public boolean isBusy() {
        return false;
    }

    /** Paints one frame into the back bitmap on this thread, then has the view show it. */
    public void updateFrame() {
        // An inactive canvas paints nothing and asks for no redraw, so the view keeps showing the
        // last frame.
        if (!active) {
            return;
        }
        synchronized (frame) {
            // The answer is read once and cleared before its hook runs, so it is handed on once: 1
            // calls onPurchaseComplete(payCode), -1 calls handleMenuItem(payCode, 0).
            int answer = payAnswer;
            if (answer != 0) {
                payAnswer = 0;
                if (answer > 0) {
                    onPurchaseComplete(payCode);
                } else {
                    handleMenuItem(payCode, 0);
                }
            }
            // Resetting clip and colour each frame means a clip or colour left by the last paint
            // does not carry over: paint starts with the whole bitmap and black.
            frameGraphics.setClip(0, 0, frame.getWidth(), frame.getHeight());
            frameGraphics.setColor(0);
            paint(frameGraphics);
        }
        // shownOn is read once because attach may change it from another thread; the redraw is
        // asked for after the lock is given up.
        GameHost host = shownOn;
        if (host != null) {
            host.view.postInvalidate();
        }
    }

    /** Returns once no paint is running. */
    public void flushFrame() {
        // Taking and dropping the bitmap's lock blocks until a paint running on another thread has
        // ended.
        synchronized (frame) {
        }
    }

    /** The back bitmap; lock it while reading it. */
    final Bitmap frame() {
        return frame;
    }
}
