/*
 * Switches a window between fullscreen with hidden system bars and visible bars, depending on
 * whether the app is in multi-window mode. setMultiWindowMode records the mode, applies window
 * flags at once and then posts a delayed system UI change on the main looper. The delayed tasks
 * read the static flag when they run, so the newest mode wins even if an older task is still
 * pending.
 */
package com.priteren.google.ffwallet;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shared static state, so the latest setMultiWindowMode call decides the bars for every window.
 */
public class ImmersiveModeHelper {
    /**
     * True in multi-window mode, where the system bars show; false hides them.
     */
    private static boolean inMultiWindowMode = false;

    /**
     * Waits one second on the main looper and does nothing if the flag is false by then.
     */
    public static void showSystemUiDelayed(final View view) {
        // Checks the flag when it runs, not when it is posted, so a later setMultiWindowMode call
        // overrides a pending one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inMultiWindowMode && view != null) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }, 1000);
    }

    /**
     * Does nothing below KitKat. Outside multi-window it sets translucent bars, fullscreen and no
     * layout limits. In multi-window the mask covers only the two translucent flags, so setFlags
     * leaves every other flag as it was.
     */
    public static void applyWindowFlags(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!inMultiWindowMode) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    public static void setMultiWindowMode(boolean inMultiWindowMode, Window window) {
        // The static flag is written first because applyWindowFlags and the delayed tasks below
        // all read it.
        ImmersiveModeHelper.inMultiWindowMode = inMultiWindowMode;
        applyWindowFlags(window);
        View view = window.getDecorView();
        if (!ImmersiveModeHelper.inMultiWindowMode) {
            enterImmersiveMode(view);
        } else {
            showSystemUiDelayed(view);
        }
    }

    /**
     * Waits two seconds, then hides both bars with sticky immersive mode, so swiped-in bars hide
     * again. On KitKat and later this happens only if multi-window mode is still off when the task
     * runs.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enterImmersiveMode(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!inMultiWindowMode && view != null) {
                        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            }, 2000);
        } else {
            // For backwards compatibility.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    // The second call replaces the first, so the view ends in low-profile mode.
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }, 2000);
        }
    }
}
