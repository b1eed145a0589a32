/*
 * Data for one wheel slice: fill colour, plus optional icon and label.
 */
package com.priteren.google.ffwallet.fortunewheel;

import android.graphics.Bitmap;

public class PieSlice {
    public int color;
    public Bitmap icon;
    public String label;
    public String name;
}
