/*
 * Stand-in for Google Fit's sign-in options (Google Fit is not served): the data types an app asks
 * to read, as the OAuth scopes they imply (location for distance, activity for the others). It is
 * an extension of the served GoogleSignInOptions, so signing in with it grants those scopes. See
 * README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    /** The start of every Fit scope; ConfigClient.disableFit removes the scopes that begin so. */
    static final String SCOPE_PREFIX = "https://www.googleapis.com/auth/fitness.";

    private final Set<Scope> scopes;

    private FitnessOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        public Builder addDataType(DataType dataType, int access) {
            String category = dataType == DataType.TYPE_DISTANCE_DELTA ? "location" : "activity";
            scopes.add(new Scope(SCOPE_PREFIX + category
                    + (access == ACCESS_READ ? ".read" : ".write")));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new LinkedHashSet<>(scopes));
        }
    }
}
