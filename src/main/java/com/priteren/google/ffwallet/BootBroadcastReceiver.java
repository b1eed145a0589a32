/*
 * Re-creates the reminder alarms through NotificationHelper.scheduleReminderAlarms on any
 * broadcast this receiver gets.
 */
package com.priteren.google.ffwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.scheduleReminderAlarms(context);
    }
}
