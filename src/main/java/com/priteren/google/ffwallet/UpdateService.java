package com.priteren.google.ffwallet;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service which periodically runs a sync in the background.
 */
public class UpdateService extends Service {

    private final Handler handler = new Handler();

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            GoogleFitManager fitManager = GoogleFitManager.getInstance(getApplicationContext());
            fitManager.syncSteps(getApplicationContext(), null);
            handler.postDelayed(this, 60 * 1000); // poll interval: 1 minute.
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // Remove any existing posting.
        handler.removeCallbacks(pollTask);
        // Trigger after 5 seconds, and then poll every minute.
        handler.postDelayed(pollTask, 5000);

        // We want this service to continue running until it is explicitly stopped.
        return START_STICKY;
    }

}
