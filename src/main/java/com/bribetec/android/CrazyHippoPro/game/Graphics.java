/*
 * Wraps an Android Canvas on one bitmap and offers J2ME Graphics-style drawing to the game. All
 * calls share one Paint, and each sets the fill or stroke style it needs. The current clip is kept
 * both on the canvas, as its only saved state, and in fields for the getters. anchorX and anchorY
 * turn anchor bits into a top-left corner before anything is drawn.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws on a Bitmap through android.graphics.Canvas, with J2ME-style calls: colors are RGB (the top
 * byte is ignored, as the callers pass plain RGB), the clip is replaced rather than intersected, and
 * anchors are the J2ME bits 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM (0 = TOP|LEFT).
 */
final class Graphics {
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final int width;
    private final int height;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    Graphics(Bitmap bitmap) {
        canvas = new Canvas(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The whole bitmap is the clip from the start, so the getters hold real values before any
        // setClip call.
        setClip(0, 0, width, height);
    }

    public void setColor(int argb) {
        paint.setColor(0xFF000000 | argb);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public void setClip(int x, int y, int w, int h) {
        // Dropping back to the first save level throws away the previous clip; save then keeps the
        // new one removable by the next call.
        canvas.restoreToCount(1);
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        // The half-pixel offsets put a one-pixel stroke on pixel centres, and the point makes sure
        // the end pixel is painted as well.
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
    }

    public void drawString(String s, int x, int y, int anchor) {
        paint.setStyle(Paint.Style.FILL);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int top = anchorY(y, fm.descent - fm.ascent, anchor);
        // ascent is negative, so top - ascent is the baseline: with ascent -20, descent 5, VCENTER
        // and y 100, the text box is 25 high, its top 88 and its baseline 108.
        canvas.drawText(s, anchorX(x, (int) paint.measureText(s), anchor), top - fm.ascent, paint);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        canvas.drawBitmap(img.bitmap, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), null);
    }

    /** Without alpha the pixels are drawn opaque, whatever their top byte holds. */
    public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        canvas.drawBitmap(rgb, off, scan, x, y, w, h, alpha, null);
    }

    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
        paint.setStyle(Paint.Style.FILL);
        // J2ME passes arc diameters and Android takes radii, so aw 10 rounds the corners with
        // radius 5.
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), aw / 2f, ah / 2f, paint);
    }

    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), aw / 2f, ah / 2f, paint);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(p, paint);
    }

    /** A filled rectangle. */
    public void fillArea(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /**
     * Also filled: its caller (drawTileTint) sets an opaque tint and draws the tile with it, where
     * the translucent case fills the same rectangle from the tinted tile cache.
     */
    public void drawFrame(int x, int y, int w, int h) {
        fillArea(x, y, w, h);
    }

    /** A rectangle outline covering w + 1 by h + 1 pixels, like J2ME drawRect. */
    public void drawBox(int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
    }

    public void drawBorder(int x, int y, int w, int h) {
        drawBox(x, y, w, h);
    }

    private static int anchorX(int x, int w, int anchor) {
        // HCENTER is tested before RIGHT, so it wins when both are set: a 30-wide item at x 100
        // starts at 85 with bit 1 and at 70 with bit 8 alone.
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }
}
