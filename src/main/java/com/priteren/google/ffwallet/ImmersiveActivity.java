/*
 * Base activity that keeps the app in immersive full-screen mode and forwards each lifecycle event
 * to LifecycleHooks. On API 24 and up, immersive settings go through
 * ImmersiveModeHelper.setMultiWindowMode with the current multi-window state: on creation, on each
 * start, and whenever that state changes. Older versions set the window flags once and enter
 * immersive mode. Immersive mode is entered again whenever the window regains focus or the system
 * bars become visible.
 */
package com.priteren.google.ffwallet;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import galnofen.android.LifecycleHooks;

public class ImmersiveActivity extends AppCompatActivity {

    /**
     * isInMultiWindowMode exists only from API 24, so this is called only behind a version check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void applyImmersiveForWindow() {
        ImmersiveModeHelper.setMultiWindowMode(isInMultiWindowMode(), getWindow());
    }

    private void applyImmersiveForMode(boolean isInMultiWindowMode) {
        ImmersiveModeHelper.setMultiWindowMode(isInMultiWindowMode, getWindow());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hooks run after super on create, start and resume, and before super on pause, stop and
        // destroy, mirroring the framework order.
        LifecycleHooks.onCreate(this, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applyImmersiveForWindow();
        } else {
            Window window = getWindow();
            ImmersiveModeHelper.applyWindowFlags(window);
            ImmersiveModeHelper.enterImmersiveMode(window.getDecorView());
        }

        // Note that system bars will only be "visible" if none of the
        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        // SYSTEM_UI_FLAG_VISIBLE is zero, so this fires only once every hiding
                        // flag has been cleared, such as after a swipe reveals the bars.
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            ImmersiveModeHelper
                                    .enterImmersiveMode(getWindow().getDecorView());
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        applyImmersiveForMode(isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        LifecycleHooks.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            applyImmersiveForWindow();
        }
    }

    @Override
    protected void onStop() {
        LifecycleHooks.onStop(this);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImmersiveModeHelper.enterImmersiveMode(getWindow().getDecorView());
        }
    }
}
