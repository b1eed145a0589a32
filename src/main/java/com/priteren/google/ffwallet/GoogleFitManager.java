/*
 * Reads one day of step data from Google Fit history, reports that day's total to a server custom
 * API, and stores the coin balance the reply returns. connectFit checks for a Fit-capable sign-in,
 * then syncSteps takes an atomic in-progress flag. readStepsFromFit picks the day from a stored
 * "last conversion date", capped at seven days back, and reportDailySteps sums the points and
 * posts them. When a past day is accepted, the reply handler moves the stored date forward one day
 * and calls syncSteps again, so missed days are reported one at a time until today. The singleton
 * also shows the sign-in and location permission dialogs, turns Fit off and signs out, and sends a
 * one-time 30-day step history to Keen.
 */
package com.priteren.google.ffwallet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.outblaze.google.stargirlrun.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.CallbackContext;
import galnofen.android.CustomApis;
import galnofen.android.InvokeCustomApiCallback;
import galnofen.android.GalnofenException;
import io.keen.client.java.KeenClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages step count and Google Fit permissions.
 */
public class GoogleFitManager {
    /**
     * The hosting activity must pass its results on, and these codes are what onActivityResult and
     * onRequestPermissionsResult match against.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 1001;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1002;

    /**
     * Called only when the day being synced is today, with the day's total and a per-source
     * breakdown.
     */
    public interface StepReportCallback {
        void onStepsReported(long stepCount, Map<String, Long> sourceSteps);
    }

    private static GoogleFitManager instance;
    private SharedPreferences prefs;
    /**
     * The day being synced. readStepsFromFit sets it and reportDailySteps reads it in the same
     * cycle, so both rely on the in-progress flag to keep cycles from overlapping.
     */
    private Date syncDate;

    StepReportCallback stepCallback;
    /**
     * Set when sign-in returns status 12501. It makes requestGoogleSignIn a no-op until a button
     * in the failure dialog clears it.
     */
    boolean signInCancelled = false;

    private long startTime;
    /**
     * syncSteps sets this with compareAndSet. It is cleared when the API reply arrives, when the
     * Fit read fails, or when no read is started.
     */
    private AtomicBoolean syncInProgress = new AtomicBoolean(false);

    private GoogleFitManager(Context context) {
        prefs = context.getSharedPreferences(
                context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context decides which preferences file is used. Later contexts are
     * ignored.
     */
    static synchronized GoogleFitManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleFitManager(context);
        }
        return instance;
    }

    long stepCount;
    /**
     * yyyy-MM-dd in a fixed US locale is used both to compare days as strings and to store the
     * conversion date, so the two always agree.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Sums the step points that pass the source filter into stepCount and posts the total for
     * syncDate to the server. The asynchronous reply then updates the coin balance, broadcasts
     * TC_UPDATED, and may chain the next day's sync.
     */
    private void reportDailySteps(DataReadResponse response,
                                  final Context context) {
        stepCount = 0;

        // Initialize all keys to zero.
        final Map<String, Long> sourceSteps = new HashMap<>();
        // Every known source name starts at zero, so the callback gets a full map. Only the
        // "Google Fit" entry is incremented below, so it must be among these names.
        for (String sourceName : StepSourceNames.getSourceNames()) {
            sourceSteps.put(sourceName, 0L);
        }

        for (DataPoint dp : response.getDataSet(DataType.TYPE_STEP_COUNT_DELTA).getDataPoints()) {
            DataSource ds = dp.getOriginalDataSource();

            // Only count data points without an app package or from Google Fit itself.
            if (ds.getAppPackageName() == null || ds.getAppPackageName().equals("com.google.android.gms")) {
                int steps = dp.getValue(Field.FIELD_STEPS).asInt();
                stepCount += steps;
                sourceSteps.put("Google Fit", sourceSteps.get("Google Fit") + steps);
            }
        }

        final String date = dateFormat.format(syncDate);
        // Both sides are formatted to day strings, so the time of day in syncDate does not matter.
        final boolean isToday = date.equals(dateFormat.format(new Date()));

        // For today, also invoke callback for UI update.
        if (isToday && stepCallback != null) {
            stepCallback.onStepsReported(stepCount, sourceSteps);
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userId", FirebaseAuthHelper.getCurrentUserId())
                    .put("date", date)
                    .put("steps", stepCount);

            // Sends userId, date and steps. The callback runs when the server replies, after this
            // method has returned.
            CustomApis.invokeApi("ext_ffwalletReportDailySteps", params)
                    .setCallback(new InvokeCustomApiCallback() {
                        @Override
                        public void onInvokeCustomApi(String s, JSONObject jsonObject,
                                                      CallbackContext callbackContext,
                                                      GalnofenException err) {
                            // Decides whether the reply handler chains another syncSteps call for
                            // the next day.
                            boolean advanceDate = false;
                            if (jsonObject != null) {
                                try {
                                    Intent intent = new Intent("com.priteren.google.ffwallet.TC_UPDATED");
                                    // The stored balance is earned minus spent. For example,
                                    // ttlCoins 120 and totalCoinsSpent 30 store 90.0. Both keys
                                    // are checked first, so optDouble never has to fall back to
                                    // NaN.
                                    if (jsonObject.has("ttlCoins") &&
                                            jsonObject.has("totalCoinsSpent")) {
                                        double tc = jsonObject.getDouble("ttlCoins");
                                        double totalCoins = tc -
                                                jsonObject.optDouble("totalCoinsSpent");

                                        // Update local total coins if it's different.
                                        CoinBalanceStore store =
                                                CoinBalanceStore.getInstance(context);
                                        // Exact double comparison. The write is skipped only when
                                        // the bit-for-bit value is unchanged.
                                        if (store.getTotalCoins() != totalCoins) {
                                            store.setTotalCoins(totalCoins);
                                        }
                                        Log.d("FFWallet", "ext_ffwalletReportDailySteps: TOTAL " + tc);
                                    }
                                    // The intent is broadcast even without this extra, so
                                    // receivers always learn that the balance may have changed.
                                    // The extra is added only for a positive amount on a reply
                                    // with no error.
                                    if (err == null && jsonObject.has("coinsEarned")) {
                                        double coins = jsonObject.getDouble("coinsEarned");
                                        if (coins > 0) {
                                            intent.putExtra("coinsEarned", coins);
                                            Log.d("FFWallet", "ext_ffwalletReportDailySteps: EARN " + coins);
                                        }
                                    }

                                    // Today is never advanced, so later syncs re-send today's
                                    // growing total. A past day moves on when it succeeds or when
                                    // the error message contains ILLEGAL_STEPS, so one rejected
                                    // day cannot block later ones.
                                    if (!isToday && (err == null ||
                                            err.getMessage().contains("ILLEGAL_STEPS"))) {
                                        advanceConversionDate(syncDate, context);
                                        advanceDate = true;
                                    }

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } catch (JSONException e) {
                                    Log.w("FFWallet", "ext_ffwalletReportDailySteps: Failed to parse response.", e);
                                }
                            } else if (err != null) {
                                Log.w("FFWallet", "ext_ffwalletReportDailySteps: API failed.", err);
                            }

                            // The flag must be cleared before the chained call. Otherwise
                            // syncSteps' compareAndSet would reject it.
                            syncInProgress.set(false);
                            if (advanceDate) {
                                // Continue last sync.
                                syncSteps(context, null);
                            }
                        }
                    }).execute();
        } catch (JSONException e) {
            Log.w("FFWallet", "Failed to report step count.", e);
        }
    }

    /**
     * Stores the day after the given date as the last conversion date.
     */
    private void advanceConversionDate(final Date syncDate, final Context context) {
        Calendar c = Calendar.getInstance();
        c.setTime(syncDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        Date nextDate = c.getTime();

        // Only advance if in the past.
        if (new Date().after(nextDate)) {
            final String dateStr = dateFormat.format(nextDate);
            prefs.edit()
                    .putString(context.getString(R.string.shared_pref_last_conversion_date_key),
                            dateStr)
                    .apply();
        }
    }

    /**
     * Returns null when the stored date is in the future or cannot be parsed. Otherwise it returns
     * a read for the whole of a past day, or for today up to now.
     */
    private Task<DataReadResponse> readStepsFromFit(
            final Context context) {
        Calendar cal = Calendar.getInstance();
        final Date now = new Date();
        final String nowStr = dateFormat.format(now);
        syncDate = now;

        String dateStr = prefs.getString(
                context.getString(R.string.shared_pref_last_conversion_date_key), null);
        // On the first run today is stored, so no history from before the first sync is ever
        // reported.
        if (dateStr == null) {
            dateStr = nowStr;
            prefs.edit()
                    .putString(context.getString(R.string.shared_pref_last_conversion_date_key),
                            dateStr)
                    .apply();
        } else {
            try {
                syncDate = dateFormat.parse(dateStr);
                // Don't sync if it's in future.
                if (syncDate.after(now)) {
                    return null;
                }
                if (!dateStr.equals(nowStr)) {
                    // Retrieve at most 1 week of steps.
                    long diff = now.getTime() - syncDate.getTime();
                    // convert truncates whole days. A stored day 8 calendar days back gives a diff
                    // of just over 8 days, so it jumps to exactly 7 days before now. A day 7 back
                    // gives just over 7, which truncates to 7, and is kept. Only syncDate moves;
                    // the stored date catches up once that day is reported.
                    if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 7) {
                        cal.setTime(now);
                        cal.add(Calendar.DAY_OF_MONTH, -7);
                        syncDate = cal.getTime();
                        dateStr = dateFormat.format(syncDate);
                    }
                }
            } catch (ParseException e) {
                return null;
            }
        }

        // Read step data of the sync date.
        cal.setTime(syncDate);
        long startTimeMs = Utils.getStartOfDay(cal);
        // Past days use the full day and today ends at the current moment, which keeps future time
        // out of the range.
        long endTimeMs = dateStr.equals(nowStr) ? now.getTime() : Utils.getEndOfDay(cal);

        final DataReadRequest readRequest =
                new DataReadRequest.Builder()
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .setTimeRange(startTimeMs, endTimeMs, TimeUnit.MILLISECONDS)
                        .build();
        // Uses the last signed-in account; syncSteps has already checked that it can read steps.
        return Fitness.getHistoryClient(context,
                GoogleSignIn.getLastSignedInAccount(context))
                .readData(readRequest);
    }

    /**
     * Requests the current day's total distance from Fit history for the last signed-in account.
     */
    private Task<DataSet> readDataSets(Context context) {
        return Fitness.getHistoryClient(context,
                GoogleSignIn.getLastSignedInAccount(context))
                .readDailyTotal(DataType.TYPE_DISTANCE_DELTA);
    }

    /**
     * The host activity must forward its results here. The GOOGLE_SIGNIN_STATE_CHANGED broadcast
     * goes out after both success and failure, with the outcome in "success".
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, final Activity activity) {
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            GoogleSignInResult result =
                    Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // On success connectFit finds the granted permissions and starts a sync with this
                // activity, so later failures can prompt again.
                connectFit(activity, activity);
            } else {
                if (result.getStatus().getStatusCode() == 12501) {
                    signInCancelled = true;
                }
                // The dialog offers Retry, Install Google Fit or Cancel. Cancel leaves
                // signInCancelled as it was.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.connection_failed)
                        .setMessage(R.string.no_access_google_fit)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The flag is cleared first; otherwise requestGoogleSignIn inside
                                // connectFit would return without doing anything.
                                signInCancelled = false;
                                connectFit(activity, activity);
                            }
                        })
                        .setNeutralButton(R.string.install_google_fit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        signInCancelled = false;
                                        // Tries the Play Store app's market scheme and falls back
                                        // to the web page when no app can handle it.
                                        try {
                                            activity.startActivity(
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=" +
                                                                    "com.google.android.apps.fitness")));
                                        } catch (ActivityNotFoundException e) {
                                            activity.startActivity(
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?" +
                                                                    "id=com.google.android.apps.fitness")));
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }

            Intent intent = new Intent("com.priteren.google.ffwallet.GOOGLE_SIGNIN_STATE_CHANGED");
            intent.putExtra("success", result.isSuccess());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults, final Activity activity) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only a single result of PERMISSION_GRANTED counts as granted; anything else takes
            // the denial path.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readDataSets(activity);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // If user has checked "never ask again", prompt for app settings.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.location_permission_redirect_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens this app's system details page so the user can grant the
                                // permission by hand.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }
    }

    /**
     * Does nothing after a cancelled sign-in or without an activity. Otherwise it starts sign-in
     * asking for an ID token, the email and read access to four Fit data types. The result comes
     * back through onActivityResult.
     */
    void requestGoogleSignIn(Activity activity) {
        if (signInCancelled || activity == null) { return; }
        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                        .build();
        activity.startActivityForResult(
                GoogleSignIn.getClient(activity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(activity.getString(R.string.default_web_client_id))
                                .requestEmail()
                                .addExtension(fitnessOptions)
                                .build())
                        .getSignInIntent(),
                GOOGLE_SIGN_IN_REQUEST_CODE);
    }

    void connectFit(final Context context, Activity activity) {
        // If already signed in with Fit access, sync; otherwise request Google Sign In.
        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                        .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                        .build();
        GoogleSignInAccount gsAccount = GoogleSignIn.getLastSignedInAccount(context);
        // This check needs all four data types, while hasFitPermissions in syncSteps needs only
        // step read. A partial grant therefore leads to a sign-in prompt here.
        if (gsAccount != null && GoogleSignIn.hasPermissions(gsAccount,
                fitnessOptions)) {
            syncSteps(context, activity);
        } else if (activity != null) {
            requestGoogleSignIn(activity);
        }
    }

    void syncSteps(final Context context, final Activity activity) {
        // compareAndSet comes last, so the flag is taken only after the opt-in and permission
        // checks pass. Taking it earlier would leave it set on those early returns.
        if (!isFitOptedIn(context) || !hasFitPermissions(context) ||
                !syncInProgress.compareAndSet(false, true)) {
            return;
        }

        // -1 marks a missing value, which the range check below replaces with the current time and
        // saves.
        startTime = prefs.getLong(context.getString(R.string.shared_pref_start_time_key), -1);
        // A bogus timestamp > year 2050, out of range.
        if (startTime < 0 || startTime > 2524579200000L) {
            startTime = new Date().getTime();
            prefs.edit()
                    .putLong(context.getString(R.string.shared_pref_start_time_key), startTime)
                    .apply();
        }

        Task<DataReadResponse> readStepsTask =
                readStepsFromFit(context);
        // No read was started, so the flag is released here, because no listener will do it.
        if (readStepsTask != null) {
            readStepsTask.addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                @Override
                public void onSuccess(@NonNull DataReadResponse response) {
                    reportDailySteps(response, context);
                    Log.d("FFWallet", "Get fit data success.");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof ApiException) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        // A sign-in prompt happens only for these two status codes and only when
                        // an activity was given. Every failure releases the flag below.
                        if ((statusCode == CommonStatusCodes.SIGN_IN_REQUIRED || statusCode == CommonStatusCodes.API_NOT_CONNECTED) && activity != null) {
                            requestGoogleSignIn(activity);
                        }
                    }

                    syncInProgress.set(false);
                    Log.w("FFWallet", "Failed to get fit data.", e);
                }
            });
        } else {
            syncInProgress.set(false);
        }
    }

    boolean isFitOptedIn(Context context) {
        // Reads from the default preferences, not the named file the rest of the class uses. A
        // missing value counts as opted in.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(
                context.getString(R.string.shared_pref_google_fit_optin_key), true);
    }

    boolean hasFitPermissions(Context context) {
        // Needs only step read permission, which is less than connectFit checks.
        GoogleSignInAccount gsAccount = GoogleSignIn.getLastSignedInAccount(context);
        FitnessOptions fitnessOptions = FitnessOptions
                .builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();
        return gsAccount != null &&
                GoogleSignIn.hasPermissions(gsAccount, fitnessOptions);
    }

    /**
     * Does nothing without a signed-in account. Sign-out follows a successful disable, and also a
     * failure with status code 5010.
     */
    void disableFit(final Context context) {
        GoogleSignInAccount mGoogleSignInAccount =
                GoogleSignIn.getLastSignedInAccount(context);
        if (mGoogleSignInAccount != null) {
            Fitness.getConfigClient(context, mGoogleSignInAccount)
                    .disableFit()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            signOutGoogle(context);
                            Log.d("FFWallet","Disable Fit");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof ApiException && ((ApiException) e).getStatusCode() ==
                                    5010) {
                                signOutGoogle(context);
                            }
                            Log.w("FFWallet", "Failed disable Fit", e);
                        }
                    });
        }
    }

    /**
     * The state-change broadcast here carries no "success" extra, unlike the one after sign-in.
     */
    void signOutGoogle(final Context context) {
        GoogleSignIn.getClient(context,
                GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Intent intent = new Intent("com.priteren.google.ffwallet.GOOGLE_SIGNIN_STATE_CHANGED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        Log.d("FFWallet","Sign out Google");
                    }
                });
    }

    /**
     * Runs only until the flag is saved. It reads daily step buckets from the start of the day 30
     * days ago to the end of yesterday: one day back for the end, then 29 more for the start.
     */
    void sendPast30DaysSteps(final Context context){
        boolean isSentToKeen = prefs.getBoolean(
                context.getString(R.string.shared_pref_is_sent_to_keen),false);
        if(!isSentToKeen) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            final long endTime = Utils.getEndOfDay(calendar);
            calendar.add(Calendar.DATE, -29);
            final long startTime = Utils.getStartOfDay(calendar);

            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build();
            Fitness.getHistoryClient(context,
                    GoogleSignIn.getLastSignedInAccount(context))
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            if (dataReadResponse != null && dataReadResponse.getStatus().isSuccess()) {
                                final List<Integer> stepArray = new ArrayList();
                                List<Bucket> buckets = dataReadResponse.getBuckets();
                                if (buckets != null && !buckets.isEmpty()) {
                                    for (Bucket b : buckets) {
                                        int step = 0;
                                        DataSet dataSet = b.getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                                        if (dataSet != null && !dataSet.isEmpty()) {
                                            for (DataPoint p : dataSet.getDataPoints()) {
                                                step += p.getValue(Field.FIELD_STEPS).asInt();
                                            }
                                        }
                                        // Every bucket adds one entry, so days with no data are
                                        // sent as 0 rather than skipped.
                                        stepArray.add(step);
                                    }
                                }
                                HashMap data = new HashMap() {
                                    {
                                        put("past_30_days_step", stepArray);
                                    }
                                };
                                try {
                                    KeenClient.client().addEventAsync("old_step_data", data);
                                    // The flag is saved only after addEventAsync returns without
                                    // throwing, so a failed read or a throw there lets a later
                                    // call try again.
                                    prefs.edit().putBoolean(context.getString(R.string.shared_pref_is_sent_to_keen),true).apply();
                                } catch (Exception e) {
                                    Log.w("FFWallet", "Something went wrong sending analytics data.", e);
                                }
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e("FFWallet", "There was a problem getting the past 30 days step count.", e);
                }
            });
        }
    }
}
