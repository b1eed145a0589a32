/*
 * Stand-in for MPAndroidChart's chart component base (MPAndroidChart is not served): a part of a
 * chart that can be turned off. See README, "Stand-ins (stubs/)".
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
