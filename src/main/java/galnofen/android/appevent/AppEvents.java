/*
 * Builds an app event report. report captures the type and activity, and addParameter collects
 * string pairs. execute first hands the event to callbacks synchronously on the calling thread,
 * then passes the "reportAppEvent" call with the type and parameters as JSON to the API manager.
 * If the event cannot be sent, that is only logged.
 */
package galnofen.android.appevent;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;

import galnofen.android.CallbackContext;
import galnofen.android.impl.ApiException;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the app's events: report(type, activity).addParameter(key, value).execute() hands the
 * event to every ReportAppEventCallback and sends it to the server.
 */
public final class AppEvents {
    private static final Logger LOGGER = new Logger(AppEvents.class);

    private AppEvents() {
    }

    public static AppEventReport report(String eventType, Activity activity) {
        return new AppEventReport(eventType, activity);
    }

    public static class AppEventReport {
        private final String eventType;
        private final Activity activity;
        /**
         * Keeps insertion order; adding the same key again replaces its value but keeps its first
         * position.
         */
        private final Map<String, String> parameters = new LinkedHashMap<String, String>();

        AppEventReport(String eventType, Activity activity) {
            this.eventType = eventType;
            this.activity = activity;
        }

        public AppEventReport addParameter(String key, String value) {
            parameters.put(key, value);
            return this;
        }

        public void execute() {
            GalnofenServices services = GalnofenServices.getInstance();
            // Callbacks run before the send; if one throws, the exception leaves execute and
            // nothing is sent.
            services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(ReportAppEventCallback.class)
                    .onReportAppEvent(eventType, parameters, activity, new CallbackContext(eventType));
            try {
                services.getApiManager().execute("reportAppEvent", new JSONObject()
                        .put("type", eventType)
                        .put("params", new JSONObject(parameters)));
            } catch (ApiException | JSONException e) {
                LOGGER.w("App event %s not sent: %s", eventType, e);
            }
        }
    }
}
