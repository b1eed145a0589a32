/*
 * Stand-in for MPAndroidChart's pie data (MPAndroidChart is not served): the chart's one data set.
 * See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    public void setValueTextColor(int color) {
        dataSet.setValueTextColor(color);
    }
}
