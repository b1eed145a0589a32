/*
 * Signs the user in to Firebase and keeps the analytics user id equal to the Firebase uid. A
 * session can start anonymously and later have a Google ID token linked to it. If linking fails,
 * the helper signs in with that Google credential instead. Every success reads the uid back
 * through getCurrentUserId for analytics, and a successful link also sends the past thirty days of
 * steps.
 */
package com.priteren.google.ffwallet;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

public class FirebaseAuthHelper {

    /**
     * Returns an empty string, never null, when nobody is signed in, so callers test isEmpty.
     */
    public static String getCurrentUserId() {
        String userId = "";
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser != null) {
            userId = firebaseUser.getUid();
        }
        return userId;
    }

    static void signInAnonymously(final Activity activity) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Passing the activity ties the listener to it, so the callback is dropped once the
        // activity stops.
        firebaseAuth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseAnalytics firebaseAnalytics =
                            FirebaseAnalytics.getInstance(activity);
                    firebaseAnalytics.setUserId(getCurrentUserId());
                    Log.d("FFWallet", "Firebase signInAnonymously:success" +
                            " UID=" + getCurrentUserId());
                } else {
                    Log.w("FFWallet", "Firebase signInAnonymously:failure",
                            task.getException());
                }
            }
        });
    }

    /**
     * Keeps the given user's uid and adds a Google login to it. The call is asynchronous, so the
     * outcome is only known in the listener.
     */
    static void linkGoogleCredential(final Activity activity, FirebaseUser firebaseUser,
            String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        firebaseUser.linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("FFWallet", "Firebase linkWithGoogleCredential:success");
                            FirebaseAnalytics firebaseAnalytics =
                                    FirebaseAnalytics.getInstance(activity);
                            firebaseAnalytics.setUserId(getCurrentUserId());

                            // Steps are sent only after a successful link, once the analytics id
                            // matches the linked account.
                            GoogleFitManager.getInstance(activity)
                                    .sendPast30DaysSteps(activity);
                        } else {
                            Log.w("FFWallet", "Firebase linkWithGoogleCredential:" +
                                    "failure");
                            // Linking fails, for example, when the Google account already belongs
                            // to another Firebase user. Signing in with the same token then
                            // switches to that account.
                            signInWithGoogleCredential(activity, idToken);
                        }
                    }
                });
    }

    /**
     * Replaces whatever user is current with the one that owns the Google token. It is also the
     * fallback for a failed link.
     */
    static void signInWithGoogleCredential(final Activity activity, String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseAnalytics firebaseAnalytics =
                                    FirebaseAnalytics.getInstance(activity);
                            firebaseAnalytics.setUserId(getCurrentUserId());
                            Log.d("FFWallet", "Firebase signInWithGoogleCredential:" +
                                    "success UID=" + getCurrentUserId());
                        } else {
                            Log.w("FFWallet", "Firebase signInWithGoogleCredential:" +
                                    "failure", task.getException());
                        }
                    }
                });
    }

}
