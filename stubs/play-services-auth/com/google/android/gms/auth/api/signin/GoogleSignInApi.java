/*
 * Stand-in for Google Sign-In's sign-in API (play-services-auth is not served). It reads the
 * sign-in screen's answer as the service would: an account chosen there (its email in the extra
 * AccountManager.KEY_ACCOUNT_NAME) is signed in with every scope the pending sign-in's options
 * asked for, and an id token when they asked for one. The id token is Base64 (URL-safe) of the
 * JSON {"email": ..., "aud": serverClientId}; the Firebase stand-in reads the email from it. No
 * account, or no data, is a cancel (status 12501). See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashSet;

public class GoogleSignInApi {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;
    /** GoogleSignInStatusCodes.SIGN_IN_FAILED */
    private static final int SIGN_IN_FAILED = 12500;

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) {
            return new GoogleSignInResult(new Status(SIGN_IN_CANCELLED));
        }
        GoogleSignInClient request = GoogleSignIn.pendingSignIn;
        if (request == null) {
            // An answer without a sign-in that asked for it.
            return new GoogleSignInResult(new Status(SIGN_IN_FAILED));
        }
        GoogleSignIn.pendingSignIn = null;
        GoogleSignInOptions options = request.options;
        String idToken = null;
        if (options.isIdTokenRequested()) {
            try {
                String claims = new JSONObject()
                        .put("email", email)
                        .put("aud", options.getServerClientId())
                        .toString();
                idToken = Base64.encodeToString(claims.getBytes(Charset.forName("UTF-8")),
                        Base64.URL_SAFE | Base64.NO_WRAP);
            } catch (JSONException e) {
                return new GoogleSignInResult(new Status(SIGN_IN_FAILED));
            }
        }
        GoogleSignIn.signIn(request.context, email, idToken,
                new HashSet<Scope>(options.getScopes()));
        return new GoogleSignInResult(Status.RESULT_SUCCESS);
    }
}
