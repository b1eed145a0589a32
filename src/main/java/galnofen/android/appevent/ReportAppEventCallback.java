package galnofen.android.appevent;

import android.app.Activity;

import java.util.Map;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;

/**
 * Gets every app event reported through AppEvents, and the SDK's own events such as
 * "galnofen:initDone".
 */
public interface ReportAppEventCallback extends Callback {
    void onReportAppEvent(String eventType, Map<String, String> eventProps, Activity activity,
                          CallbackContext callbackContext);
}
