/*
 * Stand-in for Google Sign-In (play-services-auth is not served), a sign-in service. It keeps the
 * signed-in account where the service keeps it on the device, here in the app's own
 * SharedPreferences "google_sign_in": "email", "idToken" and the granted scope URIs "scopes" (the
 * Fit stand-in's ConfigClient.disableFit removes the Fit scopes there). The account objects are
 * the served GoogleSignInAccount, made from its JSON form. See README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    /** The client whose sign-in intent was handed out last: the sign-in in progress. */
    static GoogleSignInClient pendingSignIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The signed-in account, or null when no one is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        String email = prefs.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<String> scopes = prefs.getStringSet("scopes", Collections.<String>emptySet());
        String id = UUID.nameUUIDFromBytes(email.getBytes(Charset.forName("UTF-8"))).toString();
        try {
            JSONObject json = new JSONObject()
                    .put("id", id)
                    .put("obfuscatedIdentifier", id)
                    .put("email", email)
                    .put("tokenId", prefs.getString("idToken", null))
                    // A signed-in account is refreshed on each read, so it is never expired.
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("grantedScopes", new JSONArray(scopes));
            return GoogleSignInAccount.zaa(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Stored account cannot be read", e);
        }
    }

    /** True when the account was granted every scope that the extension (e.g. FitnessOptions) implies. */
    public static boolean hasPermissions(GoogleSignInAccount account,
                                         GoogleSignInOptionsExtension extension) {
        return account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    static void signIn(Context context, String email, String idToken, Set<Scope> scopes) {
        Set<String> uris = new HashSet<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        prefs(context).edit()
                .putString("email", email)
                .putString("idToken", idToken)
                .putStringSet("scopes", uris)
                .apply();
    }

    static void signOut(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
