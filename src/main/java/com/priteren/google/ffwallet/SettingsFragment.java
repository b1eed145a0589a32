/*
 * Shows the app's preference screen plus a close button and the current user's id, and reacts to
 * preference edits. The change listener is registered in onResume and removed in onPause, so edits
 * are acted on only while the screen is in front. A language change restarts the activity with its
 * original intent, while toggling the fitness opt-in connects or disables the fitness manager. On
 * creation the opt-in switch is turned on when the stored value is off but fitness permissions are
 * already granted.
 */
package com.priteren.google.ffwallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.outblaze.google.stargirlrun.R;

/**
 * A fragment contains settings options for the app.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.app_preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView closeSettingBtn = view.findViewById(R.id.close);
        closeSettingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // Shows "fuid: " followed by whatever id FirebaseAuthHelper returns, unchanged.
        StringBuilder userInfo = new StringBuilder();
        String fuid = FirebaseAuthHelper.getCurrentUserId();
        userInfo.append("fuid: ").append(fuid);
        TextView userInfoView = view.findViewById(R.id.user_id);
        userInfoView.setText(userInfo);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.shared_pref_language_key))) {
            // Language change results in recreating the activity.
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
        } else if (key.equals(getString(R.string.shared_pref_google_fit_optin_key))) {
            GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());
            // Reads the value just written, defaulting to true as onViewCreated does when the key
            // has never been stored.
            boolean optGoogleFit = sharedPreferences.getBoolean(
                    getString(R.string.shared_pref_google_fit_optin_key),
                    true);
            if (optGoogleFit) {
                // The cancelled flag is reset before connecting, as StepsFragment.refreshSteps
                // also does.
                fitManager.signInCancelled = false;
                fitManager.connectFit(getContext(), getActivity());
            } else {
                fitManager.disableFit(getContext());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before onResume registers the change listener, so the write below updates the
        // stored value without reaching onSharedPreferenceChanged and its connect call.
        boolean optGoogleFit = getPreferenceManager().getSharedPreferences().
                getBoolean(getString(R.string.shared_pref_google_fit_optin_key), true);
        // Update the switch with the actual permission state.
        if (!optGoogleFit) {
            GoogleFitManager fitManager = GoogleFitManager.getInstance(getContext());
            if (fitManager.hasFitPermissions(getContext())) {
                SwitchPreferenceCompat googleFitSwitch = (SwitchPreferenceCompat) findPreference(
                        getString(R.string.shared_pref_google_fit_optin_key));
                // Both the switch and the stored value are set, so the screen and later reads
                // agree.
                googleFitSwitch.setChecked(true);
                getPreferenceManager().getSharedPreferences().edit().
                        putBoolean(getString(R.string.shared_pref_google_fit_optin_key), true).
                        apply();
            }
        }
    }
}
