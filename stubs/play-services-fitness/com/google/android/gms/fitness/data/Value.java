/*
 * Stand-in for Google Fit's field value (Google Fit is not served): a whole number. See README,
 * "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private int value;

    Value() {
    }

    public int asInt() {
        return value;
    }

    public void setInt(int value) {
        this.value = value;
    }
}
