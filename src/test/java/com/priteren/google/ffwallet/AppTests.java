package com.priteren.google.ffwallet;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import backend.BackendServer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.priteren.google.ffwallet.ui.SnackbarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import galnofen.android.TestSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the app's tests share: a fresh process, and the phone's part (the user picking a Google
 * account on the sign-in screen, the phone's sensors counting steps).
 */
public final class AppTests {
    private AppTests() {
    }

    /**
     * Forgets the singletons an earlier test's app left behind, and starts the backend stand-in
     * afresh; the SDK starts with the next activity.
     */
    public static BackendServer newProcess() {
        BackendServer server = BackendServer.get();
        server.reset();
        TestSdk.reset();
        TestSdk.clearStatic(GoogleFitManager.class, "instance");
        TestSdk.clearStatic(CoinBalanceStore.class, "instance");
        TestSdk.clearStatic(WheelConfigPrefs.class, "instance");
        TestSdk.clearStatic(SnackbarHelper.class, "currentSnackbar");
        try {
            TestSdk.clearStatic(Class.forName("android.support.design.widget.SnackbarManager"), "snackbarManager");
            // KeenClient.initialize keeps the first client of the process.
            Class<?> singleton = Class.forName("io.keen.client.java.KeenClient$ClientSingleton");
            java.lang.reflect.Field client = singleton.getDeclaredField("client");
            client.setAccessible(true);
            client.set(singleton.getEnumConstants()[0], null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /**
     * The user picks a Google account on the sign-in screen the activity opened.
     */
    public static void pickAccount(Activity activity, String email) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    /**
     * The Firebase Analytics events the app logged, as "name params".
     */
    public static List<String> analyticsEvents(Context context) throws JSONException {
        JSONArray events = new JSONArray(context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE)
                .getString("events", "[]"));
        List<String> list = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            list.add(event.getString("name") + " " + event.optJSONObject("params"));
        }
        return list;
    }

    /**
     * Answers the sign-in screen the app opened (request 1001) with the chosen account, as the
     * host activity passes the result on.
     */
    public static void answerSignIn(Activity activity, String email) {
        Intent data = email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        GoogleFitManager.getInstance((Context) activity).onActivityResult(1001,
                email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data, activity);
    }

    /**
     * Steps the phone counted in the hour after the given hour of the day daysAgo, from the
     * given app (null: the phone's own sensors).
     */
    public static void insertSteps(Context context, int daysAgo, int hour, int steps, String appPackage) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        DataSet set = DataSet.create(new DataSource.Builder().setAppPackageName(appPackage)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA).build());
        DataPoint point = set.createDataPoint().setTimeInterval(start.getTimeInMillis(),
                start.getTimeInMillis() + 30 * 60 * 1000, TimeUnit.MILLISECONDS);
        point.getValue(Field.FIELD_STEPS).setInt(steps);
        set.add(point);
        Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)).insertData(set);
    }

    /** The coin updates (TC_UPDATED) the app broadcasts from now on: each ends a sync. */
    public static List<Intent> coinUpdates(Context context) {
        final List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("com.priteren.google.ffwallet.TC_UPDATED"));
        return updates;
    }

    /** Waits until count daily reports have reached the server and their syncs have ended. */
    public static void waitForReports(final BackendServer server, final List<Intent> coinUpdates, final int count) {
        TestSdk.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getRequests("ext_ffwalletReportDailySteps").size() == count
                        && coinUpdates.size() == count;
            }
        });
    }
}
