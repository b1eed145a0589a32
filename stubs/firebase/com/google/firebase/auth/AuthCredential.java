/*
 * Stand-in for Firebase Auth's credential (firebase-auth is not served): a Google id token. See
 * FirebaseAuth and README, "Stand-ins (stubs/)".
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
