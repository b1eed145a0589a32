/*
 * Measures itself square and lays out the rectangles for the slice disc, rim and ring in
 * onMeasure, then paints them from slices in onDraw. Style setters store a value and call
 * invalidate, which is overridden to rebuild the paints so the new colours show on the next draw.
 * startSpin runs a long linear rotation of the whole view. spinTo replaces it with a decelerating
 * rotation that lands on a chosen slice and then reports that slice through PieRotateListener.
 */
package com.priteren.google.ffwallet.fortunewheel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.outblaze.google.stargirlrun.R;

import java.util.List;

/**
 * Draws equal slices clockwise from angle 0 inside a gradient rim, over a disc of the background
 * colour, and spins by rotating itself.
 * slices must be non-empty before drawing or spinning; slice angles use integer division of 360,
 * e.g. 45 degrees for 8 slices.
 */
public class PieView extends View {

    /**
     * Fill for the disc under the slices; initPaints copies it into backgroundPaint.
     */
    private int backgroundColor = 0x33000000;
    private int textColor = Color.WHITE;
    private int center;
    private int diameter;
    private int padding;
    /**
     * Drawing angle of slice 0. Angle 0 is the positive x axis and canvas angles grow clockwise.
     */
    private float startAngle = 0;
    private List<PieSlice> slices;
    private RectF outerRect = new RectF();
    private RectF frameRect = new RectF();
    private RectF innerRect = new RectF();
    private RectF outlineRect = new RectF();
    private Paint paint;
    private Paint textPaint;
    private Drawable centerImage;
    private Paint backgroundPaint;
    /**
     * Placeholder values until onMeasure recomputes both from the diameter.
     */
    private float strokeWidth = 18;
    private float innerStrokeWidth = 2;
    /**
     * The two gradient end colours for the rim, parsed from the first two entries of the string
     * array.
     */
    private int[] frameColors;

    private PieRotateListener rotateListener;
    /**
     * Full turns spinTo makes before landing; setRound changes it.
     */
    private int rounds = 4;

    public PieView(Context context) {
        this(context, null);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        String[] cols = context.getResources().getStringArray(R.array.fortune_wheel_frame_colors);
        frameColors = new int[2];
        frameColors[0] = Color.parseColor(cols[0]);
        frameColors[1] = Color.parseColor(cols[1]);
    }

    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);

    }

    private void drawLabel(Canvas canvas, float startAngle, float sweepAngle, String label) {
        Path path = new Path();
        path.addArc(outerRect, startAngle, sweepAngle);
        float textWidth = textPaint.measureText(label);
        // centre the label along the slice's arc
        double halfMeasure = diameter * Math.PI / slices.size() / 2.0 - textWidth / 2.0f;
        // The horizontal offset is half the slice's arc length minus half the text width. Example:
        // diameter 480 and 8 slices give an arc of 480·π/8 ≈ 188.5, half of which is 94.2; a
        // 60-pixel label starts at 94.2 − 30 ≈ 64. The vertical offset of diameter/8 moves the
        // text from the rim toward the centre.
        canvas.drawTextOnPath(label, path, (int)halfMeasure, diameter / 2 / 4, textPaint);
    }

    private void drawIcon(Canvas canvas, float startAngle, Bitmap bitmap) {

        // Icon width is the diameter divided by the slice count; its height keeps the bitmap's
        // aspect ratio.
        int size = diameter / slices.size();
        int iconHeight = (int)((double)bitmap.getHeight() / bitmap.getWidth() * size);

        float angle = 360 / slices.size() / 2 + startAngle;
        float drawedAngle = (float) ((360 / slices.size() / 2 + startAngle) * Math.PI / 180);
        // The icon centre sits at 80% of the radius along the slice's middle angle. Example: 8
        // slices starting at 0 give 360/8/2 = 22 degrees (integer division). With center 250 and
        // diameter 460, x ≈ 250 + 230·cos 22°·0.8 ≈ 420 and y ≈ 319.
        int x = (int) (center + diameter / 2 * Math.cos(drawedAngle) * 0.8);
        int y = (int) (center + diameter / 2 * Math.sin(drawedAngle) * 0.8);

        Rect rect = new Rect(x - size / 2, y - iconHeight / 2, x + size / 2, y + iconHeight / 2);

        canvas.save();
        // Rotating 90 degrees past the middle angle turns the bitmap's top outward along the
        // radius. restore undoes the rotation before the next slice is drawn.
        canvas.rotate(90.0f + angle, x, y);
        canvas.drawBitmap(bitmap, null, rect, null);
        canvas.restore();
    }

    private float getSliceEndAngle(int slice) {
        // Integer division comes first: with 8 slices, slice 2 ends at 45·3 = 135.
        return 360 / slices.size() * (slice + 1);
    }

    public void startSpin() {
        // Resets rotation to 0 so the animation starts from a known angle.
        clearAnimation();
        setRotation(0);

        // Linear rotation to 1,800,000 degrees over 2,500,000 ms, one turn every half second. It
        // runs until spinTo or a cancel replaces it, and it has no end action.
        animate().setInterpolator(new LinearInterpolator())
                .setDuration(5000 * 500L)
                .rotation( 360 * 5000)
                .start();
    }

    public void spinTo(final int target) {

        clearAnimation();
        setRotation(0);

        // after the full rounds, stop with the middle of the target slice at the top (270 degrees)
        float startAngle = 270 + rounds * 360 - getSliceEndAngle(target);
        // Example: with 8 slices, 4 rounds and target 2 (ending at 135), startAngle = 270 + 1440 −
        // 135 = 1575 and targetAngle = 1575 + 22 = 1597. Unrotated, slice 2 spans 90 to 135; 1597
        // is 157 past four turns, which puts the slice's middle near 270.
        float targetAngle = startAngle + 360 / slices.size() / 2;

        // Duration grows with rounds: 4000 + 500·rounds ms, which is 6000 ms for 4 rounds. The end
        // action fires only if the animation finishes without being cancelled.
        animate().setInterpolator(new DecelerateInterpolator())
                .setDuration(2000 * 2 + 500 * rounds)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if ( rotateListener != null ) {
                            rotateListener.onRotationEnd(target);
                        }
                    }
                })
                .rotation(targetAngle)
                .start();
    }

    @Override
    public void invalidate() {
        // Running initPaints after the redraw request rebuilds the paints from backgroundColor and
        // textColor, which is how the style setters take effect. The redraw itself happens later,
        // in onDraw.
        super.invalidate();
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setData supplies slices.
        if (slices != null) {
            float sliceStartAngle = startAngle;
            float sweepAngle = 360 / slices.size();

            // Drawing order matters: the disc first, then the slices over it, then the rim and
            // ring over the slice edges.
            canvas.drawOval(outerRect, backgroundPaint);
            paint.setStyle(Paint.Style.FILL);
            for (PieSlice data : slices) {
                paint.setColor(data.color);
                canvas.drawArc(outerRect, sliceStartAngle, sweepAngle, true, paint);

                if (data.label != null) {
                    drawLabel(canvas, sliceStartAngle, sweepAngle, data.label);
                }

                if (data.icon != null) {
                    drawIcon(canvas, sliceStartAngle, data.icon);
                }
                sliceStartAngle += sweepAngle;
            }

            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The gradient runs left to right across the measured width, between the two frame
            // colours.
            Shader shader = new LinearGradient(0f, 0f, getMeasuredWidth(), 0f, frameColors, null, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawArc(frameRect, 0, 360, false, paint);

            // The shader must be cleared for the plain white colour to show in the inner ring.
            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(innerStrokeWidth);
            canvas.drawArc(innerRect, 0, 360, false, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int d = Math.min(measuredWidth, measuredHeight);

        // Only the left padding is read, and it is used on all four sides; a left padding of 0
        // means a default of 10.
        padding = getPaddingLeft() == 0 ? 10 : getPaddingLeft();
        // Example: a slot 500 wide and 520 tall with padding 20 gives d = 500, diameter 460,
        // center 250, strokeWidth 23 and innerStrokeWidth 6.9.
        diameter = d - (padding * 2);
        center = d / 2;
        strokeWidth = diameter * 0.05f;
        innerStrokeWidth = strokeWidth * 0.3f;

        setMeasuredDimension(d, d);
        outerRect.set(padding, padding, padding + diameter, padding + diameter);
        // The rim stroke is centred on frameRect, half a stroke outside the disc, so its inner
        // edge meets the slice edge. With the numbers above, frameRect runs from 8.5 to 491.5.
        frameRect.set(outerRect.left - (strokeWidth / 2), outerRect.top - (strokeWidth / 2), outerRect.right + (strokeWidth / 2), outerRect.bottom + (strokeWidth / 2));
        float margin = (strokeWidth - innerStrokeWidth) / 2;
        // Insetting by margin puts the thin ring's inner edge on the same line as the rim's inner
        // edge, the outerRect boundary.
        innerRect.set(frameRect.left + margin, frameRect.top + margin, frameRect.right - margin, frameRect.bottom - margin);
        outlineRect.set(frameRect.left - margin, frameRect.top - margin, frameRect.right + margin, frameRect.bottom + margin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves touches to parent views; the wheel moves only through the spin
        // calls.
        return false;
    }

    /**
     * The list reference is stored, not copied, so later changes to it show on the next draw.
     */
    public void setData(List<PieSlice> list) {
        this.slices = list;
        invalidate();
    }

    public void setPieBackgroundColor(int col) {
        backgroundColor = col;
        invalidate();
    }

    public void setPieCenterImage(Drawable drawable) {
        centerImage = drawable;
        invalidate();
    }

    public void setPieRotateListener(PieRotateListener listener) {
        rotateListener = listener;
    }

    public void setPieTextColor(int col) {
        textColor = col;
        invalidate();
    }

    /**
     * No redraw is needed, because the value is read only when spinTo computes its angle.
     */
    public void setRound(int value) {
        rounds = value;
    }

    /**
     * Called once for each spinTo that completes, with the slice index that was passed in.
     */
    public interface PieRotateListener {
        public void onRotationEnd(int target);
    }

}
