/*
 * Stand-in for Google Fit's entry point (Google Fit is not served): it gives the history and
 * config clients for an account. See HistoryClient and README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(context.getApplicationContext(), account);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        return new ConfigClient(context.getApplicationContext());
    }
}
