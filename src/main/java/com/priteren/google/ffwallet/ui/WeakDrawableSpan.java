/*
 * Inline image span that draws a resource drawable shifted vertically by the font metrics, while
 * keeping the line metrics set by the font rather than by the image. The drawable is cached
 * through a weak reference, so it is fetched again from ImageSpan whenever the garbage collector
 * has cleared it.
 */
package com.priteren.google.ffwallet.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan {
    private WeakReference<Drawable> drawableRef;


    public WeakDrawableSpan(final Context context, final int resourceId) {
        super(context, resourceId);
    }


    /**
     * Reuses the drawable while the weak reference still holds it; otherwise asks ImageSpan for a
     * fresh one and caches that.
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            drawableRef = new WeakReference<>(d);
        }

        return d;
    }


    @Override
    public void draw(final Canvas canvas, final CharSequence text,
                     final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        int h = b.getIntrinsicHeight();

        // shift the drawable vertically using the font's ascent and descent
        final int fontHeight = h - paint.getFontMetricsInt().descent+paint.getFontMetricsInt().ascent;

        // Example: intrinsic height 40, ascent -30 and descent 8 give fontHeight 40 - 8 - 30 = 2.
        // With line bottom 100 and bounds bottom 40, transY is 100 - 40 + 1 = 61.
        final int transY = bottom - b.getBounds().bottom + fontHeight / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }


    @Override
    public int getSize(final Paint paint, final CharSequence text,
                       final int start, final int end, final Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        // Copying the paint's metrics makes the span report the text's own line metrics instead of
        // the image's height.
        if (fm != null) {
            fm.ascent = paint.getFontMetricsInt().ascent;
            fm.descent = paint.getFontMetricsInt().descent;
            fm.top = paint.getFontMetricsInt().top;
            fm.bottom = paint.getFontMetricsInt().bottom;
        }

        // The width is the right edge of the drawable's bounds, not its intrinsic width.
        return rect.right;
    }
}
