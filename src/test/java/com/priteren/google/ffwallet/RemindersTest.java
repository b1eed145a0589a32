/*
 * Checks the reminder flow under Robolectric. Boot broadcasts schedule two daily alarms. Each
 * alarm broadcast to AlarmReceiver schedules a LocalNotificationJobService job, and running that
 * job posts one of two notifications: yesterday's steps (type 0, id 100) or steps left to the goal
 * (type 1, id 101). LocalNotificationService is also checked to post the same notifications and
 * stop itself, and UpdateService to report steps every minute until it is destroyed. Steps are
 * inserted into Fit through AppTests, and without a Google account no notification is posted.
 */
package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private BackendServer server;
    private Activity activity;
    private ShadowNotificationManager notifications;
    private List<Intent> coinUpdates;

    @Before
    public void setUp() {
        server = AppTests.newProcess();
        activity = Robolectric.buildActivity(ImmersiveActivity.class).create().get();
        // Shadow of the system notification manager, used to read posted notifications by id.
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        coinUpdates = AppTests.coinUpdates(activity);
    }

    /** The user picks a Google account granting Fit; the first sync reports today. */
    private void signIn() {
        // Sign-in starts the first sync, so waiting for one report makes sure the account is ready
        // before any steps are inserted.
        GoogleFitManager.getInstance((Context) activity).requestGoogleSignIn(activity);
        AppTests.answerSignIn(activity, "walker@example.com");
        waitForReports(1);
    }

    private void waitForReports(int count) {
        AppTests.waitForReports(server, coinUpdates, count);
    }

    /** The alarm of the given type goes off, and the system runs the job it scheduled. */
    private void runAlarmJob(int type) {
        // The intent targets AlarmReceiver explicitly and carries the "type" extra the alarms use;
        // idling delivers it.
        activity.sendBroadcast(new Intent(activity, AlarmReceiver.class).putExtra("type", type));
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(LocalNotificationJobService.class.getName(), jobs.get(0).getService().getClassName());
        // The job service is created and started by hand, with parameters rebuilt from the pending
        // job's id and extras. onStartJob returning true means the work goes on in the background,
        // so the helper waits until the job reports itself finished.
        final LocalNotificationJobService job = Robolectric.setupService(LocalNotificationJobService.class);
        assertTrue(job.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), jobs.get(0).getExtras(),
                null, null, 0, false, false, false, null, null, null)));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(job).getIsJobFinished();
            }
        });
    }

    /**
     * Reads a title or text extra from the notification posted under the given id. It fails with a
     * NullPointerException if nothing was posted under that id.
     */
    private String text(int id, String key) {
        return notifications.getNotification(id).extras.getCharSequence(key).toString();
    }

    @Test
    public void bootSchedulesTheMorningAndEveningRemindersAtTheirNextOccurrence() {
        long now = System.currentTimeMillis();
        // Two boot broadcasts must still leave only two alarms, so scheduling on boot replaces
        // earlier alarms rather than adding more.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        assertEquals(2, alarms.size());
        Set<Integer> types = new HashSet<>();
        for (ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
            int type = intent.getIntExtra("type", -1);
            types.add(type);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Type 0 fires at 9:00 and type 1 at 20:00 local time, at the next occurrence within
            // one day of now, allowing one second of slack below now.
            assertEquals(type == 0 ? 9 : 20, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > now - 1000 && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        }
        // Both types must be present, not one type scheduled twice.
        assertEquals(2, types.size());
    }

    @Test
    public void alarmJobsPostYesterdaysStepsAndStepsLeftToTheGoal() {
        // No Google account: the job ends without a notification.
        runAlarmJob(0);
        assertEquals(0, notifications.size());

        signIn();
        AppTests.insertSteps(activity, 1, 10, 4000, null);
        AppTests.insertSteps(activity, 1, 22, 321, null);
        AppTests.insertSteps(activity, 0, 0, 2300, null);

        runAlarmJob(0);
        // Yesterday's two inserts add up to 4000 + 321 = 4321, which the morning title must show;
        // no evening notification exists yet.
        assertTrue(text(100, Notification.EXTRA_TITLE).contains("4321"));
        assertNull(notifications.getNotification(101));
        // Goal 1000: 2300 steps leave 700 to the next multiple.
        runAlarmJob(1);
        assertTrue(text(101, Notification.EXTRA_TEXT).contains("700"));
    }

    @Test
    public void notificationServiceBelowOreoPostsTheSameAndStops() {
        signIn();
        AppTests.insertSteps(activity, 1, 10, 4321, null);
        AppTests.insertSteps(activity, 0, 0, 2750, null);
        for (int type = 0; type < 2; type++) {
            // The type is passed both as the intent extra and as the start id. Each run must stop
            // itself before the next type is tried.
            final LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class,
                    new Intent(activity, LocalNotificationService.class).putExtra("type", type))
                    .create().startCommand(0, type).get();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
        }
        assertTrue(text(100, Notification.EXTRA_TITLE).contains("4321"));
        // Today's 2750 steps leave 250 to the next multiple of 1000, which is 3000.
        assertTrue(text(101, Notification.EXTRA_TEXT).contains("250"));
    }

    @Test
    public void updateServicePollsASyncEveryMinuteUntilStopped() throws Exception {
        signIn();
        // After 5 seconds the first poll raises the report count from sign-in's 1 to 2, and one
        // minute later to 3.
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForReports(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitForReports(3);

        // After destroy, two more minutes of main-looper time must bring no report. The sleep and
        // the final idle let any sync already under way land before the count is checked.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, server.getRequests("ext_ffwalletReportDailySteps").size());
    }
}
