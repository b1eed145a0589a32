/*
 * Reads Google Fit step history for the last signed-in Google account and posts one of two
 * reminder notifications from a scheduled job. onStartJob picks the task from the "type" extra.
 * Type 0 sums yesterday's aggregated steps and posts notification 100. Type 1 reads today's total
 * and posts, as notification 101, the steps left to the next multiple of the stored goal. Fit
 * reads are asynchronous, so the job stays open until a success or failure listener calls
 * jobFinished. It also ends at once when no account is signed in or setup throws. The two tasks
 * share one lazily created NotificationManagerCompat.
 */
package com.priteren.google.ffwallet;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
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

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocalNotificationJobService extends JobService {

    /**
     * Null until getNotificationManager first runs, then reused for every notification this
     * instance posts.
     */
    @Nullable
    private NotificationManagerCompat notificationManager;

    /**
     * Every path ends the job without rescheduling: no account, a response of any kind, or a
     * failed read.
     */
    private void notifyYesterdaySteps(final JobParameters params) {
        final Context context = getApplicationContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            jobFinished(params, false /* don't reschedule */);
        } else {
            // Get yesterday's date.
            Calendar calendar = Calendar.getInstance();
            // Subtracting through DAY_OF_MONTH also rolls back the month and year, so 1 March
            // becomes the last day of February.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            // The read range runs from Utils.getStartOfDay to Utils.getEndOfDay of that shifted
            // date, and is bucketed into a single day.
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
                            // A null or unsuccessful response, or one with no buckets, posts
                            // nothing but still falls through to jobFinished.
                            if (dataReadResponse != null && dataReadResponse.getStatus().isSuccess()) {
                                List<Bucket> bucketList = dataReadResponse.getBuckets();
                                if (bucketList != null && !bucketList.isEmpty()) {
                                    // Get the one bucket for yesterday's steps.
                                    DataSet dataSet = bucketList.get(0).getDataSet(DataType.TYPE_STEP_COUNT_DELTA);
                                    // Steps are summed over every point in the first bucket. An
                                    // absent or empty data set still posts a notification, showing
                                    // 0 steps.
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
                            // Sits outside the status checks, so the job closes whether or not a
                            // notification was posted.
                            jobFinished(params, false /* don't reschedule */);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    jobFinished(params, false /* don't reschedule */);
                }
            });
        }
    }

    /**
     * Today's count is taken from the first data point of readDailyTotal, or 0 when the set is
     * empty.
     */
    private void notifyStepsRemaining(final JobParameters params) {
        final Context context = getApplicationContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            jobFinished(params, false /* don't reschedule */);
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
                            // Counts toward the next multiple of the goal. With a goal of 10000
                            // and 23500 steps: 23500 % 10000 = 3500, so 6500 remain. At exactly
                            // 20000 steps the result is 10000, not 0.
                            int remaining = goalStepCount - (stepCount % goalStepCount);

                            getNotificationManager()
                                    .notify(101, NotificationHelper.buildStepsRemainingNotification(remaining, getApplicationContext()));
                            jobFinished(params, false /* don't reschedule */);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    jobFinished(params, false /* don't reschedule */);
                }
            });
        }
    }

    @NonNull
    private NotificationManagerCompat getNotificationManager() {
        // NotificationManagerCompat is built from the application context on first use and cached
        // in the field.
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(getApplicationContext());
        }
        return notificationManager;
    }

    @Override
    public void onCreate() {
        // The channel is created when the service instance is made, before onStartJob posts
        // anything.
        super.onCreate();
        // Set up notification channel.
        NotificationHelper.createNotificationChannel(getApplicationContext());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Missing extras, or a missing "type" key, fall back to 0, the yesterday summary.
        int type = 0;
        PersistableBundle extras = params.getExtras();
        if (extras != null) {
            type = extras.getInt("type", 0);
        }
        switch (type) {
            case 0:
                // The catch covers only errors thrown while starting the read. Exceptions inside
                // the Fit listeners are not caught here.
                try {
                    notifyYesterdaySteps(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    jobFinished(params, false /* don't reschedule */);
                }
                break;
            case 1:
                try {
                    notifyStepsRemaining(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    jobFinished(params, false /* don't reschedule */);
                }
                break;
        }
        // Returning true tells JobScheduler that work continues asynchronously until jobFinished
        // is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job that was stopped before it
        // finished.
        return false;
    }
}
