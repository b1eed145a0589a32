/*
 * Stand-in for MPAndroidChart's pie chart (MPAndroidChart is not served), a renderer: a plain View
 * that draws one filled slice per entry in the data set's colours, from the top clockwise, with
 * each slice's value and label on it, the hole when enabled, and the centre text. It has no
 * gestures, description or legend. Sizes are in dp. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Draws the pie as a plain View: onDraw fits a circle inside the padding and the dp extra offsets,
 * drawSlices sweeps each entry's share of the total clockwise from the top, and the hole and
 * centre text go on top. Unlike MPAndroidChart, which shows a no-data message when the data is
 * null, draws its description and legend, and rings the hole with a translucent circle, this stub
 * draws none of these, and the Description and Legend it returns are never read.
 */
public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private CharSequence centerText;
    private float entryLabelTextSize = 13f;
    private boolean drawHole = true;
    private final float[] extraOffsets = new float[4];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** The stand-in has no gestures (rotation, highlighting), so there is nothing to switch. */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + extraOffsets[0] * density;
        float top = getPaddingTop() + extraOffsets[1] * density;
        float width = getWidth() - getPaddingRight() - extraOffsets[2] * density - left;
        float height = getHeight() - getPaddingBottom() - extraOffsets[3] * density - top;
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        if (data != null) {
            drawSlices(canvas, data.getDataSet(), cx, cy, radius, density);
        }
        if (drawHole) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 2f, paint);
        }
        if (centerText != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(12f * density);
            canvas.drawText(centerText.toString(), cx, cy + paint.getTextSize() / 3f, paint);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, float cx, float cy, float radius,
                            float density) {
        List<PieEntry> entries = dataSet.getValues();
        float total = 0f;
        for (PieEntry entry : entries) {
            total += entry.getValue();
        }
        if (total <= 0f) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = 270f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = 360f * entry.getValue() / total;
            if (sweep <= 0f) {
                continue;
            }
            paint.setColor(dataSet.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) Math.cos(middle) * radius * 0.65f;
            float y = cy + (float) Math.sin(middle) * radius * 0.65f;
            paint.setColor(dataSet.getValueTextColor());
            paint.setTextSize(dataSet.getValueTextSize() * density);
            canvas.drawText(dataSet.getValueFormatter().getFormattedValue(entry.getValue()),
                    x, y, paint);
            if (entry.getLabel() != null) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(entryLabelTextSize * density);
                canvas.drawText(entry.getLabel(), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
    }
}
