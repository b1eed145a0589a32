/*
 * Stand-in for Firebase Auth's Google provider (firebase-auth is not served): it makes a
 * credential from the Google Sign-In stand-in's id token. See README, "Stand-ins (stubs/)".
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /** This stand-in signs in by the id token alone; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
