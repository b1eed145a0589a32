/*
 * Stand-in for MPAndroidChart's value formatter (MPAndroidChart is not served): turns a slice's
 * value into the text drawn on it. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
