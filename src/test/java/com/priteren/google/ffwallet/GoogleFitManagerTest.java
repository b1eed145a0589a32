/*
 * Checks, under Robolectric, how GoogleFitManager turns Fit step data into daily step reports to
 * the test BackendServer, a stored coin balance and coin broadcasts. Each test starts a fresh
 * process through AppTests and signs in to Firebase anonymously in setUp. setUp also swaps the
 * manager's stepCallback for one that records every reported total in reportedSteps. Sync is
 * started by answering the Google sign-in request. The tests then poll until the expected number
 * of report requests and coin broadcasts have arrived before they assert on them.
 */
package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import backend.BackendServer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.outblaze.google.stargirlrun.R;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitManagerTest {
    private BackendServer server;
    private Activity activity;
    private GoogleFitManager fitManager;
    private List<Intent> coinUpdates;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * list. Assertions read its last element as the most recent reported total.
     */
    private final List<Long> reportedSteps = new ArrayList<>();

    @Before
    public void setUp() {
        server = AppTests.newProcess();
        activity = Robolectric.buildActivity(ImmersiveActivity.class).create().get();
        fitManager = GoogleFitManager.getInstance((Context) activity);
        coinUpdates = AppTests.coinUpdates(activity);
        // Only stepCount is kept; the per-source map passed alongside it is ignored.
        fitManager.stepCallback = new GoogleFitManager.StepReportCallback() {
            @Override
            public void onStepsReported(long stepCount, Map<String, Long> sourceSteps) {
                reportedSteps.add(stepCount);
            }
        };
        // Reports carry the Firebase user id, and the first test checks the userId param, so setUp
        // blocks until anonymous sign-in has produced a non-empty id.
        FirebaseAuthHelper.signInAnonymously(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !FirebaseAuthHelper.getCurrentUserId().isEmpty();
            }
        });
    }

    /**
     * The user picks a Google account, granting Fit; the result connects Fit, which syncs.
     */
    private void signInWithFit() {
        fitManager.requestGoogleSignIn(activity);
        answerSignIn("walker@example.com");
    }

    private void answerSignIn(String email) {
        AppTests.answerSignIn(activity, email);
    }

    private void waitForReports(int count) {
        AppTests.waitForReports(server, coinUpdates, count);
    }

    /**
     * Returns the local date daysAgo days before now as yyyy-MM-dd, the form the report's date
     * param takes; day(0) is today. Locale.US keeps the digits ASCII whatever the default locale
     * is.
     */
    private static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    @Test
    public void syncReportsTodaysStepsStoresTheBalanceAndBroadcastsTheCoinsEarned() throws Exception {
        // The expected total of 2500 is 1800 with no source plus 700 from the Google source; the
        // 5000 steps another app wrote are left out. At 1000 steps per coin that gives 2 coins,
        // both in the broadcast extra and in the stored total.
        AppTests.insertSteps(activity, 0, 0, 1800, null);
        AppTests.insertSteps(activity, 0, 1, 700, "com.google.android.gms");
        // Steps another app wrote to Fit are not counted.
        AppTests.insertSteps(activity, 0, 2, 5000, "com.fitbit.FitbitMobile");
        signInWithFit();
        waitForReports(1);

        assertEquals(Long.valueOf(2500), reportedSteps.get(reportedSteps.size() - 1));
        JSONObject params = server.getRequests("ext_ffwalletReportDailySteps").get(0).getJSONObject("params");
        assertEquals(day(0), params.getString("date"));
        assertEquals(FirebaseAuthHelper.getCurrentUserId(), params.getString("userId"));
        assertEquals(2.0, coinUpdates.get(0).getDoubleExtra("coinsEarned", 0), 0);
        assertEquals(2.0, CoinBalanceStore.getInstance(activity).getTotalCoins(), 0);
    }

    @Test
    public void missedDaysAreReportedOneByOneAndIllegalStepsStillAdvance() throws Exception {
        // Sets the last conversion date to three days ago, so sync must report day(3) through
        // day(0): four reports, oldest first.
        activity.getSharedPreferences(activity.getString(R.string.shared_pref_key), Context.MODE_PRIVATE).edit()
                .putString(activity.getString(R.string.shared_pref_last_conversion_date_key), day(3)).commit();
        AppTests.insertSteps(activity, 3, 10, 3000, null);
        AppTests.insertSteps(activity, 2, 10, 250000, null);
        AppTests.insertSteps(activity, 1, 10, 1000, null);
        AppTests.insertSteps(activity, 0, 0, 400, null);
        signInWithFit();
        waitForReports(4);

        List<JSONObject> reports = server.getRequests("ext_ffwalletReportDailySteps");
        for (int i = 0; i < 4; i++) {
            assertEquals(day(3 - i), reports.get(i).getJSONObject("params").getString("date"));
        }
        assertEquals(day(0), activity.getSharedPreferences(activity.getString(R.string.shared_pref_key),
                Context.MODE_PRIVATE).getString(activity.getString(R.string.shared_pref_last_conversion_date_key), null));
        // 3 coins from 3000 steps plus 1 from 1000 make the expected 4. So the 250000-step day
        // adds nothing, yet it is still reported and the stored date still reaches today. Today's
        // 400 steps earn no coin.
        assertEquals(4.0, CoinBalanceStore.getInstance(activity).getTotalCoins(), 0);
        // Days are reported oldest first, so the last callback total is today's 400.
        assertEquals(Long.valueOf(400), reportedSteps.get(reportedSteps.size() - 1));
    }

    @Test
    public void cancelledSignInWaitsForRetryAndASuccessfulOneSyncs() {
        // With no account, connectFit starts the sign-in activity for result with request code
        // 1001.
        fitManager.connectFit(activity, activity);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Answering with no account cancels the sign-in, after which a retry dialog is expected.
        answerSignIn(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // While that dialog is showing, a second connectFit must not start another sign-in.
        fitManager.connectFit(activity, activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The dialog's positive button launches sign-in again; idling the main looper runs the
        // work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        answerSignIn("walker@example.com");
        waitForReports(1);

        // disableFit is expected to sign out of Google asynchronously, hence the poll.
        fitManager.disableFit(activity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GoogleSignIn.getLastSignedInAccount(activity) == null;
            }
        });
    }

    @Test
    public void anonymousUserIsLinkedToGoogleAndPast30DaysGoToKeenOnce() throws Exception {
        // Points the Keen client at the test server's /keen path so the uploaded event can be read
        // back with getKeenEvents.
        KeenClient.initialize(new AndroidKeenClientBuilder(activity).build());
        KeenClient.client().setDefaultProject(new KeenProject("project", "write", "read"));
        KeenClient.client().setBaseUrl(server.getBaseUrl() + "/keen");
        final FirebaseUser anonymous = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(anonymous.isAnonymous());
        // Steps one day and thirty days ago mark the two ends of the 30-day window.
        AppTests.insertSteps(activity, 1, 10, 1234, null);
        AppTests.insertSteps(activity, 30, 10, 42, null);
        signInWithFit();

        // Linking the Google ID token must keep the anonymous user's uid, and one old_step_data
        // event is expected to reach Keen.
        FirebaseAuthHelper.linkGoogleCredential(activity, anonymous,
                GoogleSignIn.getLastSignedInAccount(activity).getIdToken());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getKeenEvents("old_step_data").size() == 1;
            }
        });
        FirebaseUser linked = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(anonymous.getUid(), linked.getUid());
        assertFalse(linked.isAnonymous());
        assertTrue(linked.getProviders().contains("google.com"));
        // The array runs oldest first: index 0 holds the 42 steps from 30 days ago and index 29
        // the 1234 from yesterday, so today is not part of it.
        JSONArray days = server.getKeenEvents("old_step_data").get(0).getJSONArray("past_30_days_step");
        assertEquals(30, days.length());
        assertEquals(42, days.getInt(0));
        assertEquals(1234, days.getInt(29));

        // A second explicit send must add no event. The idle and the 500 ms sleep give any
        // background upload time to arrive before the count is checked.
        fitManager.sendPast30DaysSteps(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, server.getKeenEvents("old_step_data").size());
    }
}
