/*
 * Stand-in for Firebase Auth's user (firebase-auth is not served): anonymous, or linked to one
 * Google account. See FirebaseAuth and README, "Stand-ins (stubs/)".
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    /** The linked Google account's email; null for an anonymous user. */
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getProviders() {
        return email == null ? Collections.<String>emptyList()
                : Collections.singletonList(GoogleAuthProvider.PROVIDER_ID);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }
}
