package com.bribetec.android.CrazyHippoPro.game;

import android.graphics.Bitmap;
import android.os.Looper;

/**
 * The canvas the game draws on: a back bitmap of the game size (Settings.screenWidth by
 * screenHeight) that the GameHost's view shows scaled. updateFrame paints one frame into it on the
 * calling thread. The hooks are called by GameActivity: touches in game pixels, keys as J2ME codes.
 */
public abstract class BaseCanvas {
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
     * The service hooks below answer as an absent service does: no payment, no money, nothing
     * shown or shared. The billing stand-in of stubs/ goes into handleDialog (the payment request),
     * GetMoneyPointers, SpendMoneyPointers, ShowMoneyAd and ZhiFuMoneyAd.
     */

    /** The payment request; refused. */
    protected boolean handleDialog(boolean dialogType, boolean cleanupFlag, String label) {
        return false;
    }

    /** Whether the device lets the game play sound. */
    protected boolean CM_isSoundOpen() {
        return true;
    }

    protected int GetMoneyPointers() {
        return 0;
    }

    protected boolean SpendMoneyPointers(int amount) {
        return false;
    }

    protected boolean ShowMoneyAd() {
        return false;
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
        return false;
    }

    /** No sensor here. */
    protected int GetSensorValue() {
        return 0;
    }

    /** Frames are painted and shown only while the canvas is active. */
    public void setActive(boolean on) {
        active = on;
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
        if (!active) {
            return;
        }
        synchronized (frame) {
            frameGraphics.setClip(0, 0, frame.getWidth(), frame.getHeight());
            frameGraphics.setColor(0);
            paint(frameGraphics);
        }
        GameHost host = shownOn;
        if (host != null) {
            host.view.postInvalidate();
        }
    }

    /** Returns once no paint is running. */
    public void flushFrame() {
        synchronized (frame) {
        }
    }

    /** The back bitmap; lock it while reading it. */
    final Bitmap frame() {
        return frame;
    }
}
