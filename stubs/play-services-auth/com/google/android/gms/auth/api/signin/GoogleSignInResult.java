/*
 * Stand-in for Google Sign-In's result (play-services-auth is not served): the status of a
 * sign-in. See GoogleSignInApi and README, "Stand-ins (stubs/)".
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final Status status;

    public GoogleSignInResult(Status status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
