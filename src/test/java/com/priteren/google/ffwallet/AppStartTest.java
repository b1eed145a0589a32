/*
 * Robolectric tests of the app's start and main screen: the device language picked on first run,
 * the first sync after the user picks a Google account, coins earned on pull-to-refresh, the
 * chart's no-data text, the quit dialog, server config stored at start, reports sent on pause,
 * reminder alarms and immersive mode. Each test begins with a reset process and server from
 * AppTests.newProcess, opens MainActivity through open(), and uses waitFor to poll until
 * asynchronous syncs reach the views.
 */
package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.outblaze.google.stargirlrun.R;

import io.keen.client.java.KeenClient;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The "language" preference is already set in this application's default preferences before
     * any activity opens, so tests can assert it first.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test, so singletons and server records left by an earlier test cannot leak
     * into this one.
     */
    @Before
    public void setUp() {
        server = AppTests.newProcess();
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is kept so a
     * test can pause it later.
     */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the app, which asks for a Google account; the user picks one, and the first sync
     * shows today's steps.
     */
    private void openAndSignIn(final String steps) {
        // Waits until the steps view shows exactly the expected string, so the first sync has
        // finished when this returns.
        open();
        AppTests.pickAccount(activity, "walker@example.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.today_steps_number).equals(steps);
            }
        });
    }

    private void waitForText(final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(id).equals(expected);
            }
        });
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void firstStartTakesTheDeviceLanguageAndShowsTodaysStepsAndTheStoredCoins() {
        // The device locale zh-rTW is stored as "zh-TW" before the activity is opened.
        assertEquals("zh-TW", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
        CoinBalanceStore.getInstance(app).setTotalCoins(5);
        AppTests.insertSteps(app, 0, 0, 2300, null);

        open();
        // The stored balance of 5 shows straight after opening, before any sync.
        assertEquals("5", text(R.id.total_coins_number));
        AppTests.pickAccount(activity, "walker@example.com");
        waitForText(R.id.today_steps_number, "2300");
        // Steps from a single source give one pie entry; a null package stands for the phone's own
        // sensors.
        List<PieEntry> sources = ((PieChart) activity.findViewById(R.id.pie_chart)).getData().getDataSet().getValues();
        assertEquals(1, sources.size());
        assertEquals(2300f, sources.get(0).getValue(), 0f);
        // The server's balance for this new user replaces the stored one.
        waitForText(R.id.total_coins_number, "2");
    }

    @Test
    @Config(qualifiers = "de")
    public void anUnsupportedDeviceLanguageStartsInEnglish() {
        // German is not offered, so the stored language falls back to "en".
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null));
    }

    /** The user pulls the steps screen down. */
    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout_step);
        // The private listener is called directly in place of a swipe gesture; getDeclaredField
        // throws NoSuchFieldException if the field is absent.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void pullToRefreshSyncsAndShowsTheCoinsEarned() throws Exception {
        // 1200 steps give a balance of 1; after 1000 more in the next hour, 2200 steps give 2, and
        // the snackbar reports the difference of 1.
        AppTests.insertSteps(app, 0, 0, 1200, null);
        openAndSignIn("1200");
        waitForText(R.id.total_coins_number, "1");
        AppTests.insertSteps(app, 0, 1, 1000, null);

        pullToRefresh();
        waitForText(R.id.today_steps_number, "2200");
        waitForText(R.id.total_coins_number, "2");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The snackbar view exists only after it has been shown, hence the null check.
                View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
                return snackbar != null && ((TextView) snackbar).getText().toString().equals("You earned 1 coins!");
            }
        });
    }

    @Test
    public void stepsAfterADayWithoutThemClearTheChartsNoDataText() throws Exception {
        // The receiver must be registered before open so the first sync's coin update is recorded.
        List<Intent> coinUpdates = AppTests.coinUpdates(app);
        open();
        AppTests.pickAccount(activity, "walker@example.com");
        // The first sync, with no steps, must end before the chart's no-data text is checked.
        AppTests.waitForReports(server, coinUpdates, 1);
        PieChart chart = (PieChart) activity.findViewById(R.id.pie_chart);
        assertEquals("NO DATA AVAILABLE", chart.getCenterText().toString());
        AppTests.insertSteps(app, 0, 0, 800, null);

        pullToRefresh();
        waitForText(R.id.today_steps_number, "800");
        // Once the 800 steps show, the no-data center text is cleared to empty.
        assertEquals("", chart.getCenterText().toString());
    }

    @Test
    public void backOnTheStepsScreenAsksToQuit() {
        open();
        // Back brings up a confirm dialog and does not finish the activity.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The quit is posted to the main looper; idling runs it before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSavedLanguageIsTheActivitysLocale() {
        // commit writes synchronously, so the value is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "ja").commit();
        open();
        assertEquals("ja", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theEnvarsCargoIsStoredAndAppStartFollowsInitDone() throws Exception {
        open();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are required: the wheel config base URL points at this server's
                // /wheels/ path, and at least one app event report has arrived.
                return WheelConfigPrefs.getInstance(app).getConfigsBaseUrl().equals(server.getBaseUrl() + "/wheels/")
                        && !server.getRequests("reportAppEvent").isEmpty();
            }
        });
        assertEquals("gp_wheels.json", WheelConfigPrefs.getInstance(app).getManifestName());
        // The first reported app event must be appStart.
        assertEquals("appStart", server.getRequests("reportAppEvent").get(0).getJSONObject("params").getString("type"));
    }

    @Test
    public void leavingTheAppReportsTheDailyStepsAndStopsTheUpdateService() throws Exception {
        AppTests.insertSteps(app, 0, 0, 1500, null);
        openAndSignIn("1500");
        // The Keen client is pointed at the test server so the daily step event can be read back
        // from it.
        KeenClient.client().setBaseUrl(server.getBaseUrl() + "/keen");
        // Opening the app started the update service.
        assertEquals(new ComponentName(app, UpdateService.class),
                shadowOf(app).getNextStartedService().getComponent());

        // Pausing stands for the user leaving the app.
        controller.pause();
        // The installation id picks out this install's app events on the server.
        final String installId = galnofen.android.DeviceIdentifiers.getInstallationId().getId();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.getKeenEvents("daily_step_data").isEmpty()
                        && server.getAppEvents(installId).toString().contains("daily_step_data");
            }
        });
        // The 1500 steps must appear in the Keen event, in the Firebase Analytics events and, as
        // the next assertion shows, the update service must have stopped.
        assertEquals(1500, server.getKeenEvents("daily_step_data").get(0).getInt("daily_step"));
        assertTrue(AppTests.analyticsEvents(app).toString(), AppTests.analyticsEvents(app).toString().contains("\"value\":1500"));
        assertEquals(new ComponentName(app, UpdateService.class),
                shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void theStartSchedulesTheMorningAndEveningReminders() {
        open();
        Set<Integer> types = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            // An alarm without a type extra adds -1 to the set and fails the equality.
            types.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("type", -1));
        }
        // Exactly the two reminder types, 0 and 1, must be scheduled.
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), types);
    }

    @Test
    public void immersiveWithFocusAndBarsShownInMultiWindow() {
        open();
        View decor = activity.getWindow().getDecorView();
        // With window focus, after 2 seconds of main-looper time, both the immersive sticky and
        // hide navigation flags are set.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        activity.onMultiWindowModeChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // In multi-window mode all flags are cleared, and SYSTEM_UI_FLAG_VISIBLE is 0.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }
}
