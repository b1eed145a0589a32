/*
 * Builds the initPhase2 request; its response carries envars that are loaded and then announced on
 * the main thread, while a failure is only logged and sends no initDone event.
 */
package galnofen.android.impl.handlers;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;

import org.json.JSONObject;

/**
 * The second step of the SDK's start: loads the server's envars, then tells the app
 * "galnofen:initDone". Both happen on the main thread, after the host activity's onCreate has
 * added its callbacks.
 */
public class InitPhase2ApiHandler extends BaseApiHandler {
    public static final String INIT_DONE_EVENT = "galnofen:initDone";

    private final GalnofenServices services;

    public InitPhase2ApiHandler(GalnofenServices services) {
        this.services = services;
    }

    @Override
    public String getApiMethod() {
        return "initPhase2";
    }

    @Override
    public void handleResponse(Api api, ApiPayload payload) {
        // Read on the calling thread and made final for the Runnable; the fallback is an empty
        // JSONObject, so load still runs.
        final JSONObject envars = payload.getApiParams().getParamTraverse("envars").asJSONObject(new JSONObject());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Envars load before the event so that callbacks handling galnofen:initDone
                // already see them.
                services.getEnvars().load(envars);
                // Reaches both the default and system channels, with no parameters, the activity
                // current when the Runnable runs and a CallbackContext named after the event.
                services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(ReportAppEventCallback.class)
                        .onReportAppEvent(INIT_DONE_EVENT, new HashMap<String, String>(),
                                services.getActivityLifecycleHandler().getCurrentActivity(),
                                new CallbackContext(INIT_DONE_EVENT));
            }
        });
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        logger.w("initPhase2 failed: %s", payload.getError());
    }
}
