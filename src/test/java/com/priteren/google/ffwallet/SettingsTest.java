/*
 * Checks the settings page of MainActivity under Robolectric: choosing a language, the Google Fit
 * switch, the Firebase uid line, and the close and help navigation. Each test opens the activity
 * through open(), optionally picks a Google account, and reaches settings by clicking the settings
 * button. Pages opened this way are read as the fragment in android.R.id.content.
 */
package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.outblaze.google.stargirlrun.R;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        AppTests.newProcess();
    }

    /**
     * Builds and sets up MainActivity from the given intent, null for a plain launch. It returns
     * the controller so a test can drive the lifecycle, and points activity at the newest
     * instance.
     */
    private ActivityController<MainActivity> open(Intent intent, boolean signIn) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        if (signIn) {
            AppTests.pickAccount(activity, "walker@example.com");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private Fragment topPage() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private SettingsFragment openSettings() {
        activity.findViewById(R.id.setting_btn).performClick();
        // Idles 100 ms of main-looper time so the settings page is on top before it is cast to
        // SettingsFragment.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        return (SettingsFragment) topPage();
    }

    @Test
    public void pickingALanguageStoresItAndRecreatesTheActivityInIt() {
        ActivityController<MainActivity> old = open(null, false);
        ListPreference language = (ListPreference) openSettings().findPreference("language");
        // Choosing Japanese stores "ja" under "language" in the default shared preferences,
        // finishes this activity and starts a fresh MainActivity.
        language.setValue("ja");

        assertEquals("ja", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Android pauses the old activity, and stops and destroys it once the new one has resumed.
        old.pause();
        // The restarted instance must use the stored language for both its locale and its strings.
        open(restart, false);
        old.stop().destroy();
        assertEquals("ja", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("リワード", ((TextView) activity.findViewById(R.id.reward_btn)).getText().toString());
        // Steps still sync after the restart: today's 1800 must show once an account is picked.
        AppTests.insertSteps(app, 0, 0, 1800, null);
        AppTests.pickAccount(activity, "walker@example.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) activity.findViewById(R.id.today_steps_number)).getText().toString().equals("1800");
            }
        });
        openSettings();
        // The language row shows the chosen language written in that language.
        assertEquals("日本語", ((TextView) activity.findViewById(R.id.pref_value)).getText().toString());
    }

    @Test
    public void theGoogleFitSwitchDisablesFitAndSignsOutThenAsksToSignInAgain() {
        open(null, true);
        SwitchPreferenceCompat fit = (SwitchPreferenceCompat) openSettings().findPreference("google_fit_optin");
        // Turning the switch off signs out of Google asynchronously, hence the poll.
        fit.setChecked(false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GoogleSignIn.getLastSignedInAccount(app) == null;
            }
        });

        // Drains earlier sign-in requests, so the next assertion sees only the one that turning
        // the switch on starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the sign-in screens asked for before
        }
        fit.setChecked(true);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void settingsOpenedWithFitOffButPermittedTurnTheSwitchOn() {
        open(null, true);
        // The stored preference is off while the account still grants Fit. Opening settings is
        // expected to turn both the switch and the stored value back on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("google_fit_optin", false).commit();
        SwitchPreferenceCompat fit = (SwitchPreferenceCompat) openSettings().findPreference("google_fit_optin");
        assertTrue(fit.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("google_fit_optin", false));
    }

    @Test
    public void settingsShowTheFirebaseUidAndCloseAndHelpGoesBack() {
        open(null, false);
        // The uid line needs the anonymous Firebase sign-in to have finished.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FirebaseAuthHelper.getCurrentUserId().isEmpty();
            }
        });
        openSettings();
        assertEquals("fuid: " + FirebaseAuthHelper.getCurrentUserId(),
                ((TextView) activity.findViewById(R.id.user_id)).getText().toString());
        activity.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(topPage());

        activity.findViewById(R.id.help_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topPage() instanceof HelpFragment);
        // Back must close the help page, not the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(topPage());
        assertFalse(activity.isFinishing());
    }
}
