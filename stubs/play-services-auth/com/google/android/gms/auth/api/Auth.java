/*
 * Stand-in for Google Sign-In's Auth entry point (play-services-auth is not served): it gives the
 * sign-in API that reads the sign-in screen's answer. See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
