/*
 * Keeps the coin balance in the app's named shared preferences file and hands out one lazily
 * created instance per process. The balance is stored as the bit pattern of a double under a long
 * key, because shared preferences have no double type. The same file also holds an int step goal
 * that defaults to 1000.
 */
package com.priteren.google.ffwallet;

import android.content.Context;
import android.content.SharedPreferences;

import com.outblaze.google.stargirlrun.R;

public class CoinBalanceStore {
    private static CoinBalanceStore instance;

    private SharedPreferences prefs;

    private CoinBalanceStore(Context c) {
        prefs = c.getSharedPreferences(
                c.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
    }

    public static synchronized CoinBalanceStore getInstance(Context c) {
        if (instance == null) {
            instance = new CoinBalanceStore(c);
        }
        return instance;
    }

    public double getTotalCoins() {
        // A missing "tc" key falls back to the bits of 0.0, so a fresh install reads a balance of
        // 0.0.
        return Double.longBitsToDouble(prefs.getLong("tc",
                Double.doubleToLongBits(0)));
    }

    public void setTotalCoins(double val) {
        // apply writes asynchronously, but an immediate getTotalCoins on this instance already
        // sees the new value.
        prefs.edit()
                .putLong("tc", Double.doubleToRawLongBits(val))
                .apply();
    }

    /**
     * Obtain step goal.
     */
    int getStepGoal() {
        return prefs.getInt("sg", 1000);
    }
}
