/*
 * Turns an alarm broadcast into one reminder run. It reads the integer "type" extra, which
 * defaults to 0. Below Android O it starts LocalNotificationService with that type. On O and later
 * it schedules LocalNotificationJobService through JobScheduler and passes the type in a
 * PersistableBundle.
 */
package com.priteren.google.ffwallet;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("type", 0);
        // Do the reminder notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent(context, LocalNotificationService.class);
            serviceIntent.putExtra("type", type);
            try {
                // If starting the service throws IllegalStateException, the failure is logged and
                // this reminder is skipped rather than crashing the receiver.
                context.startService(serviceIntent);
            } catch (IllegalStateException e) {
                Log.w("FFWallet", "Failed to start notification service.", e);
            }
        } else {
            PersistableBundle extras = new PersistableBundle();
            extras.putInt("type", type);
            ComponentName serviceComponent = new ComponentName(context, LocalNotificationJobService.class);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job id is fixed at 1000, so a new schedule replaces any pending reminder job
            // with that id. The override deadline of 300000 ms makes the job run within five
            // minutes whatever its other conditions.
            jobScheduler.schedule(new JobInfo.Builder(1000, serviceComponent)
                    .setOverrideDeadline(300000 /* millis */)
                    .setExtras(extras)
                    .build());
        }
    }
}
