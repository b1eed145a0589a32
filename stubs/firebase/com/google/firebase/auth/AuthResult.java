/*
 * Stand-in for Firebase Auth's sign-in result (firebase-auth is not served): the signed-in user.
 * See README, "Stand-ins (stubs/)".
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
