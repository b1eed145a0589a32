/*
 * Stand-in for MPAndroidChart's pie data set (MPAndroidChart is not served): the slices and how
 * their values are drawn. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class PieDataSet {
    private final List<PieEntry> values;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private ValueFormatter valueFormatter = new DefaultValueFormatter(1);
    /** In dp. */
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;

    /** The label names the set in a legend, which the stand-in does not draw. */
    public PieDataSet(List<PieEntry> values, String label) {
        this.values = values;
    }

    public List<PieEntry> getValues() {
        return values;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    /** The colours repeat when there are more slices than colours. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
