/*
 * Connects the view to the canvas it shows: attach links them both ways and asks for a redraw.
 * draw, run from onDraw, stretches the canvas's back bitmap over the whole view under the bitmap's
 * lock, so a half-painted frame is never copied.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/** Holds the canvas shown on the view and draws its back bitmap scaled to the view. */
final class GameHost {
    final View view;
    private volatile BaseCanvas owner;

    GameHost(View view) {
        this.view = view;
    }

    Object getOwner() {
        return owner;
    }

    void attach(BaseCanvas c) {
        owner = c;
        c.shownOn = this;
        view.postInvalidate();
    }

    /** Called from the view's onDraw. */
    void draw(Canvas c) {
        BaseCanvas o = owner;
        if (o == null) {
            return;
        }
        Bitmap b = o.frame();
        synchronized (b) {
            c.drawBitmap(b, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
        }
    }
}
