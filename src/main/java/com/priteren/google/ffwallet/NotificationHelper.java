package com.priteren.google.ffwallet;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.outblaze.google.stargirlrun.R;

import java.util.Calendar;

/**
 * Static class handles 1) Notification building; 2) Alarm setup.
 */

class NotificationHelper {
    /**
     * Build the "daily report" notification for the provided step counts.
     * @param yesterdaySteps The number of steps yesterday.
     * @param context The context object.
     * @return A Notification object.
     */
    static Notification buildYesterdayStepsNotification(int yesterdaySteps, final Context context) {
        // Setup intent and notification channel
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 1000 keeps this content intent apart from the night reminder's 1001. The
        // two intents are otherwise equal, so sharing a code would yield one shared PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = context.getResources();
        // Audio
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title = context.getString(R.string.notification_daily_report_title, yesterdaySteps);
        // The channel id given to the builder below must match the id created in
        // createNotificationChannel. On Android 8.0 and later, a notification posted to an
        // unknown channel is not shown.
        String text = context.getString(R.string.notification_daily_report_text);

        // Build the notification
        return new NotificationCompat.Builder(context, "com.priteren.google.ffwallet.dailyreport")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setTicker(title)
                .setVibrate(new long[] {0, 1000, 500, 1000})
                .setLights(Color.BLUE, 3000, 3000)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Build the "night reminder" notification.
     * @param remainSteps The number of steps remaining to earn coins.
     * @param context The context object.
     * @return A Notification object.
     */
    static Notification buildStepsRemainingNotification(int remainSteps, final Context context) {
        // Setup intent and notification channel
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = context.getResources();
        // Audio
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String title = context.getString(R.string.notification_night_reminder_title);
        // Unlike the daily report, the count goes into the text, not the title, and the ticker
        // below shows the text.
        String text = context.getString(R.string.notification_night_reminder_text, remainSteps);

        // Build the notification
        return new NotificationCompat.Builder(context, "com.priteren.google.ffwallet.nightreminder")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setTicker(text)
                .setVibrate(new long[] {0, 1000, 500, 1000})
                .setLights(Color.BLUE, 3000, 3000)
                .setSound(soundUri)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Create the notification channels.
     * @param context The context object.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static void createNotificationChannel(final Context context) {
        // Channels exist only from API 26. Older versions rely on the vibrate, lights, sound and
        // priority set on each builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name1 = context.getString(R.string.notification_channel_daily_report);
            CharSequence name2 = context.getString(R.string.notification_channel_night_reminder);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel1 = new NotificationChannel("com.priteren.google.ffwallet.dailyreport", name1, importance);
            NotificationChannel mChannel2 = new NotificationChannel("com.priteren.google.ffwallet.nightreminder", name2, importance);
            configureChannel(mChannel1);
            configureChannel(mChannel2);

            // Creating a channel whose id already exists does not change its importance or other
            // behaviour settings, so edits to configureChannel reach only fresh installs.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel1);
            notificationManager.createNotificationChannel(mChannel2);
        }
    }

    /**
     * These settings must be applied before the channel is created. Afterwards the user owns them.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void configureChannel(NotificationChannel channel) {
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.setShowBadge(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Schedule reminder alarms. The two upcoming alarms will be a daily reminder at 9 a.m.,
     * and a night reminder at 8 p.m.
     * @param context The context object.
     */
    static void scheduleReminderAlarms(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent1 = new Intent(context, AlarmReceiver.class);
        intent1.putExtra("type", 0);

        // Request codes 100 and 200 keep the two broadcasts as separate PendingIntents. Extras do
        // not count in intent equality, so with one code FLAG_UPDATE_CURRENT would overwrite
        // "type" and a single alarm would remain. The cancel leaves only the alarm scheduled
        // below.
        PendingIntent dailyAlarmIntent = PendingIntent.getBroadcast(context, 100, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(dailyAlarmIntent);
        Calendar dailyTime = Calendar.getInstance();
        // Both calendars start at the current instant, and milliseconds are never reset, so the
        // trigger keeps the current millisecond offset.
        Calendar now = Calendar.getInstance();
        dailyTime.set(Calendar.HOUR_OF_DAY, 9);
        dailyTime.set(Calendar.MINUTE, 0);
        dailyTime.set(Calendar.SECOND, 0);
        // Example: called at 10:30, 9:00 today has passed, so the first trigger is 9:00 tomorrow.
        // Called at 8:15, it stays at 9:00 today.
        if (now.after(dailyTime)) {
            dailyTime.add(Calendar.DATE, 1);
        }

        Intent intent2 = new Intent(context, AlarmReceiver.class);
        intent2.putExtra("type", 1);

        PendingIntent nightAlarmIntent = PendingIntent.getBroadcast(context, 200, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(nightAlarmIntent);
        Calendar eveningTime = Calendar.getInstance();
        eveningTime.set(Calendar.HOUR_OF_DAY, 20);
        eveningTime.set(Calendar.MINUTE, 0);
        eveningTime.set(Calendar.SECOND, 0);
        // Example: called at 21:00, the first night trigger is 20:00 tomorrow. Called at 19:00, it
        // is 20:00 today. Calendar.add rolls over month and year ends.
        if (now.after(eveningTime)) {
            eveningTime.add(Calendar.DATE, 1);
        }

        // Setup inexact repeating daily alarms.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, dailyTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, dailyAlarmIntent);
        // Inexact repeating lets the system batch and shift delivery, so reminders may fire later
        // than 9:00 or 20:00. AlarmManager alarms are cleared on reboot and must be scheduled
        // again.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, eveningTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, nightAlarmIntent);
    }
}
