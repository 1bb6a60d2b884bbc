/*
 * Pairs a mutable ARGB bitmap with J2ME-style creation and pixel access; each getGraphics call
 * returns a fresh Graphics clipped to the whole image, so a clip set on one does not affect
 * another.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.graphics.Bitmap;

/** An off-screen image over an ARGB Bitmap. */
final class Image {
    final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** A mutable image, white as in J2ME. */
    public static Image create(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFFFFFF);
        return new Image(b);
    }

    /** An image of the given pixels; without alpha they are taken as opaque. */
    public static Image create(int[] rgb, int w, int h, boolean alpha) {
        Image img = new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        // The pixels are written from offset 0 with a row stride of w, so rgb must hold at least w
        // * h values.
        img.getGraphics().drawRGB(rgb, 0, w, 0, 0, w, h, alpha);
        return img;
    }

    public Graphics getGraphics() {
        return new Graphics(bitmap);
    }

    public void getRGB(int[] rgb, int off, int scan, int x, int y, int w, int h) {
        bitmap.getPixels(rgb, off, scan, x, y, w, h);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
