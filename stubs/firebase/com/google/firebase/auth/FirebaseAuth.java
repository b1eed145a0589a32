/*
 * Stand-in for Firebase Auth (firebase-auth is not served), a sign-in service. It keeps, in the
 * app's own SharedPreferences "firebase_auth" (of the app FirebaseInitProvider registered): the
 * current user ("uid", and "email" once linked to Google) and, as the service's records, which
 * user each Google account belongs to ("google:" + email -> uid). Anonymous sign-in makes a new
 * user with a random uid. A Google credential carries the Google Sign-In stand-in's id token,
 * Base64 (URL-safe) of the JSON {"email": ...}: signing in with it gives that Google account's
 * user (a new one the first time); linking it makes an anonymous user that Google account's user,
 * keeping its uid, unless the account already belongs to another user. See README,
 * "Stand-ins (stubs/)".
 */
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.UUID;

public class FirebaseAuth {
    private static final String GOOGLE_USER = "google:";

    private final SharedPreferences prefs;

    private FirebaseAuth(Context context) {
        prefs = context.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(FirebaseApp.getInstance().getApplicationContext());
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", null));
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(newUid(), null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = googleEmail(credential);
        if (email == null) {
            return Tasks.forException(new FirebaseException("The credential is malformed."));
        }
        String uid = prefs.getString(GOOGLE_USER + email, null);
        if (uid == null) {
            uid = newUid();
            prefs.edit().putString(GOOGLE_USER + email, uid).apply();
        }
        return signIn(uid, email);
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String email = googleEmail(credential);
        if (email == null) {
            return Tasks.forException(new FirebaseException("The credential is malformed."));
        }
        if (!user.isAnonymous()) {
            return Tasks.forException(
                    new FirebaseException("The user is already linked to a Google account."));
        }
        if (prefs.contains(GOOGLE_USER + email)) {
            return Tasks.forException(new FirebaseException(
                    "The Google account already belongs to another user."));
        }
        prefs.edit().putString(GOOGLE_USER + email, user.getUid()).apply();
        return signIn(user.getUid(), email);
    }

    private Task<AuthResult> signIn(String uid, String email) {
        prefs.edit().putString("uid", uid).putString("email", email).apply();
        final FirebaseUser user = new FirebaseUser(uid, email);
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The email in the id token, or null when the token is not one. */
    private static String googleEmail(AuthCredential credential) {
        if (credential.idToken == null) {
            return null;
        }
        try {
            String claims = new String(Base64.decode(credential.idToken, Base64.URL_SAFE),
                    Charset.forName("UTF-8"));
            return new JSONObject(claims).optString("email", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
