/*
 * Stand-in for Google Sign-In's client (play-services-auth is not served): it hands out the
 * sign-in intent, remembering what the options ask for until the sign-in screen answers, and
 * signs out. See GoogleSignIn and README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    final Context context;
    final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The intent that opens the sign-in screen. Its answer (RESULT_OK with the chosen account's
     * email in AccountManager.KEY_ACCOUNT_NAME, or a cancel) goes to
     * Auth.GoogleSignInApi.getSignInResultFromIntent.
     */
    public Intent getSignInIntent() {
        GoogleSignIn.pendingSignIn = this;
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut(context);
        return Tasks.forResult(null);
    }
}
