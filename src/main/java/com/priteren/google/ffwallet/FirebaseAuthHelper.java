package com.priteren.google.ffwallet;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseAuthHelper {

    public static String getCurrentUserId() {
        String userId = "";
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        com.google.firebase.auth.i firebaseUser = firebaseAuth.a();
        if (firebaseUser != null) {
            userId = firebaseUser.e();
        }
        return userId;
    }

    static void signInAnonymously(final Activity activity) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.c().a(activity, new com.google.android.gms.b.b_2<Object>() {
            @Override
            public void a(com.google.android.gms.b.f_2<Object> task) {
                if (task.b()) {
                    FirebaseAnalytics firebaseAnalytics =
                            FirebaseAnalytics.getInstance(activity);
                    firebaseAnalytics.setUserId(getCurrentUserId());
                    Log.d("FFWallet", "Firebase signInAnonymously:success" +
                            " UID=" + getCurrentUserId());
                } else {
                    Log.w("FFWallet", "Firebase signInAnonymously:failure",
                            task.d());
                }
            }
        });
    }

    static void linkGoogleCredential(final Activity activity, com.google.firebase.auth.i firebaseUser,
            String idToken) {
        AuthCredential credential = com.google.firebase.auth.k.a(idToken, null);
        firebaseUser.a(credential)
                .a(new com.google.android.gms.b.b_2<Object>() {
                    @Override
                    public void a(com.google.android.gms.b.f_2<Object> task) {
                        if (task.b()) {
                            Log.d("FFWallet", "Firebase linkWithGoogleCredential:success");
                            FirebaseAnalytics firebaseAnalytics =
                                    FirebaseAnalytics.getInstance(activity);
                            firebaseAnalytics.setUserId(getCurrentUserId());

                            GoogleFitManager.getInstance((Context) activity)
                                    .sendPast30DaysSteps(activity);
                        } else {
                            Log.w("FFWallet", "Firebase linkWithGoogleCredential:" +
                                    "failure");
                            signInWithGoogleCredential(activity, idToken);
                        }
                    }
                });
    }

    static void signInWithGoogleCredential(final Activity activity, String idToken) {
        AuthCredential credential = com.google.firebase.auth.k.a(idToken, null);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.a(credential)
                .a(activity, new com.google.android.gms.b.b_2<Object>() {
                    @Override
                    public void a(com.google.android.gms.b.f_2<Object> task) {
                        if (task.b()) {
                            FirebaseAnalytics firebaseAnalytics =
                                    FirebaseAnalytics.getInstance(activity);
                            firebaseAnalytics.setUserId(getCurrentUserId());
                            Log.d("FFWallet", "Firebase signInWithGoogleCredential:" +
                                    "success UID=" + getCurrentUserId());
                        } else {
                            Log.w("FFWallet", "Firebase signInWithGoogleCredential:" +
                                    "failure", task.d());
                        }
                    }
                });
    }

}
