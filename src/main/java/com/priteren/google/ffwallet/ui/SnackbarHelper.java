/*
 * Shows long-duration snackbars with a dismiss action and remembers the latest one in a static
 * field so it can be closed later from elsewhere. Both show methods post their work to the main
 * looper, so they can be called from any thread. The snackbar appears only after the main thread
 * runs the posted task, and dismissSnackbar acts on whichever snackbar was recorded by then.
 */
package com.priteren.google.ffwallet.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.outblaze.google.stargirlrun.R;

public class SnackbarHelper {

    /**
     * Last snackbar shown, shared by every caller in the process. It is cleared when its dismiss
     * action is tapped or when dismissSnackbar succeeds.
     */
    private static Snackbar currentSnackbar = null;

    public static void showSnackbarResId(final View view, final int resId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // A null view is skipped silently and the caller gets no signal.
                if (view != null) {
                    final Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            snackbar.dismiss();
                            currentSnackbar = null;
                        }
                    });
                    snackbar.show();
                    // Recorded after show so that a later dismissSnackbar can close it.
                    currentSnackbar = snackbar;
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    public static void showSnackbar(final View view, final String text) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    final Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.dismiss, new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            snackbar.dismiss();
                            currentSnackbar = null;
                        }
                    });
                    snackbar.show();
                    currentSnackbar = snackbar;
                }
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * Returns true only when a recorded snackbar is still on screen and has now been closed.
     * Otherwise it returns false and leaves the field as it is.
     */
    public static boolean dismissSnackbar() {
        if (currentSnackbar != null && currentSnackbar.isShown()) {
            currentSnackbar.dismiss();
            currentSnackbar = null;
            return true;
        }
        return false;
    }
}
