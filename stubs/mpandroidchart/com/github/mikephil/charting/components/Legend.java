/*
 * Stand-in for MPAndroidChart's chart legend (MPAndroidChart is not served): the stand-in chart
 * draws no legend. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
