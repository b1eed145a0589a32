/*
 * Draws a 270-degree open ring as a track, with a second arc over it whose length is progress
 * divided by max. setProgress and setMax only store the value and call invalidate, so each change
 * shows on the next onDraw. The view runs no animation itself; callers animate it through the
 * progress getter and setter.
 */
package com.priteren.google.ffwallet.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open ring that fills clockwise with progress out of max, capped at full. "progress" is an
 * animatable property (setProgress / getProgress).
 */
public class ArcProgress extends View {
    /**
     * Angles are in degrees clockwise from three o'clock: the arc starts at lower left (135) and
     * ends at lower right (135 + 270 = 405, which is 45), leaving a 90-degree gap at the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private int max = 100;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 12 dp stroke in pixels; at density 2.0 it is 24 px.
        float stroke = 12 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.parseColor("#d6eaf8"));
        // Copies the style, width and round cap, so only the colour differs.
        progressPaint.set(trackPaint);
        progressPaint.setColor(Color.parseColor("#f5b041"));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Not clamped; onDraw caps the drawn fill at full.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    /**
     * A max of 0 or less draws no fill.
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke inside the view, so its edges are not
        // clipped.
        float inset = trackPaint.getStrokeWidth() / 2;
        // The ring uses a square of the smaller side anchored at the top left, so in a wider view
        // it sits at the left edge.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // progress 30 with max 120 gives 0.25, a 67.5-degree fill; progress 150 with max 100 is
        // capped at 1, the full 270 degrees.
        float done = max > 0 ? Math.min(1f, (float) progress / max) : 0;
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * done, false, progressPaint);
    }
}
