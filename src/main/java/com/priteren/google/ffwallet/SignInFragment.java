/*
 * Shows a sign-in page whose button starts Google sign-in through the shared GoogleFitManager,
 * then waits for the outcome as a local broadcast. The receiver is registered when the view is
 * created and unregistered when the view is destroyed, so it listens only while the view exists. A
 * broadcast whose "success" extra is true pops the back stack and closes the page; any other
 * outcome leaves the page open so the user can tap again.
 */
package com.priteren.google.ffwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.outblaze.google.stargirlrun.R;

/**
 * Asks the user to sign in with Google before spinning. The button starts the Google sign-in; the
 * page closes itself once the sign-in succeeds.
 */
public class SignInFragment extends Fragment {

    /**
     * One instance per fragment, so the same object is registered and later unregistered.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false. isAdded skips a broadcast that arrives after the
            // fragment has left its activity, when it has no fragment manager to pop.
            if (intent.getBooleanExtra("success", false) && isAdded()) {
                getFragmentManager().popBackStack();
            }
        }
    };

    static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        view.findViewById(R.id.sign_in_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());
                // The user asked, so an earlier cancelled sign-in does not block this one.
                fitManager.signInCancelled = false;
                // Nothing is returned here; the page learns the outcome only from the broadcast
                // registered below.
                fitManager.requestGoogleSignIn(getActivity());
            }
        });
        // LocalBroadcastManager delivers only within this process. Each view creation registers
        // once, matched by the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(signInReceiver,
                new IntentFilter("com.priteren.google.ffwallet.GOOGLE_SIGNIN_STATE_CHANGED"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super so no broadcast reaches a fragment whose view is gone.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(signInReceiver);
        super.onDestroyView();
    }
}
