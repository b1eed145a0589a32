/*
 * Stand-in for MPAndroidChart's chart description (MPAndroidChart is not served): it has no text,
 * so the stand-in chart draws none. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
