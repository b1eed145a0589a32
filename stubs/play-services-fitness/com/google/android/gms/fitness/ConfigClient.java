/*
 * Stand-in for Google Fit's config client (Google Fit is not served): disabling Fit takes the Fit
 * scopes back from the signed-in account, in the Google Sign-In stand-in's storage (the app's
 * SharedPreferences "google_sign_in", string set "scopes"). See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigClient {
    private final Context context;

    ConfigClient(Context context) {
        this.context = context;
    }

    public Task<Void> disableFit() {
        SharedPreferences prefs =
                context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
        Set<String> scopes = new HashSet<>();
        for (String scope : prefs.getStringSet("scopes", Collections.<String>emptySet())) {
            if (!scope.startsWith(FitnessOptions.SCOPE_PREFIX)) {
                scopes.add(scope);
            }
        }
        prefs.edit().putStringSet("scopes", scopes).apply();
        return Tasks.forResult(null);
    }
}
