/*
 * Started service that posts the same two step reminders as the job service. AlarmReceiver starts
 * it below Android O. onStartCommand reads the "type" extra. Type 0 sums yesterday's aggregated
 * Google Fit steps into notification 100. Type 1 turns today's total into the steps left to the
 * next goal multiple as notification 101. The service calls stopSelf itself, right away or from
 * the Fit success or failure listener, because the reads finish asynchronously after
 * onStartCommand returns.
 */
package com.priteren.google.ffwallet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LocalNotificationService extends Service {
    /**
     * Created lazily by getNotificationManager and shared by both notification paths.
     */
    @Nullable
    private NotificationManagerCompat notificationManager;

    /**
     * Stops the service on every outcome: no signed-in account, any response, or a read failure.
     */
    private void notifyYesterdaySteps() {
        final Context context = getApplicationContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            stopSelf();
        } else {
            // Get yesterday's date.
            Calendar calendar = Calendar.getInstance();
            // The range covers the whole previous calendar day, with month and year rollover
            // handled by Calendar.add.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long startMs = Utils.getStartOfDay(calendar);
            long endMs = Utils.getEndOfDay(calendar);

            // Create a read request.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startMs, endMs, TimeUnit.MILLISECONDS)
                    .build();

            // Initiate request to get step count data.
            Fitness.getHistoryClient(context, account)
                    .readData(readRequest)
                    .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                        @Override
                        public void onSuccess(DataReadResponse dataReadResponse) {
                            // When the status is not successful or there are no buckets, nothing
                            // is shown, but stopSelf below still runs.
                            if (dataReadResponse != null && dataReadResponse.getStatus().isSuccess()) {
                                List<Bucket> bucketList = dataReadResponse.getBuckets();
                                if (bucketList != null && !bucketList.isEmpty()) {
                                    // Get the one bucket for yesterday's steps.
                                    DataSet dataSet = bucketList.get(0).getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                                    // An empty or missing data set keeps the total at 0 and still
                                    // posts the notification.
                                    int stepCount = 0;
                                    if (dataSet != null && !dataSet.isEmpty()) {
                                        // Tally over all bucketed data points.
                                        for (DataPoint dp : dataSet.getDataPoints()) {
                                            Value value = dp.getValue(Field.FIELD_STEPS);
                                            stepCount += value.asInt();
                                        }
                                    }
                                    // Display notification.
                                    getNotificationManager().notify(100,
                                            NotificationHelper.buildYesterdayStepsNotification(stepCount, getApplicationContext()));
                                }
                            }
                            // Runs after both the posted and the skipped case, so a completed read
                            // never leaves the service running.
                            stopSelf();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    stopSelf();
                }
            });
        }
    }

    /**
     * Uses the first data point of today's daily total and the goal stored in CoinBalanceStore.
     */
    private void notifyStepsRemaining() {
        final Context context = getApplicationContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            stopSelf();
        } else {
            // Get today's steps.
            Fitness.getHistoryClient(context, account)
                    .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                    .addOnSuccessListener(new OnSuccessListener<DataSet>() {
                        @Override
                        public void onSuccess(@NonNull DataSet dataSet) {
                            // Only support INT_TYPE values for step count.
                            int stepCount = dataSet.isEmpty()
                                    ? 0 : dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                            int goalStepCount = CoinBalanceStore.getInstance(context).getStepGoal();
                            // For non-negative counts the result lies from 1 to the goal. For
                            // example, goal 8000 and 17000 steps gives 17000 % 8000 = 1000, so
                            // 7000 remain.
                            int remaining = goalStepCount - (stepCount % goalStepCount);

                            getNotificationManager()
                                    .notify(101, NotificationHelper.buildStepsRemainingNotification(remaining, getApplicationContext()));
                            stopSelf();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    stopSelf();
                }
            });
        }
    }

    @NonNull
    private NotificationManagerCompat getNotificationManager() {
        // Built once from the application context and cached for later notify calls.
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(getApplicationContext());
        }
        return notificationManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Don't bind this service.
        return null;
    }

    @Override
    public void onCreate() {
        // The notification channel is set up before any start command can post a notification.
        super.onCreate();
        // Set up notification channel.
        NotificationHelper.createNotificationChannel(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // After a sticky restart the intent is null, and the service just stops.
        if (intent != null) {
            // The missing-extra default of 0 selects the yesterday summary.
            switch (intent.getIntExtra("type", 0)) {
                case 0:
                    try {
                        notifyYesterdaySteps();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                    break;
                case 1:
                    try {
                        notifyStepsRemaining();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                    break;
                // Any type other than 0 or 1 has no task, so the service stops at once.
                default:
                    stopSelf();
            }
        } else {
            stopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed. That redelivery
        // has a null intent and reaches the stopSelf branch.
        return START_STICKY;
    }
}
