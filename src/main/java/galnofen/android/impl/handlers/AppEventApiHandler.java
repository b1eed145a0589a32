/*
 * Builds normal reportAppEvent requests through BaseApiHandler; a response's takeover object goes
 * to TakeoverManager.request, and a failure is only logged.
 */
package galnofen.android.impl.handlers;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.takeover.impl.TakeoverManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's events to the server, and runs the takeover command {"takeover": {"feature",
 * "cargo"}} the server may answer one with.
 */
public class AppEventApiHandler extends BaseApiHandler {
    private final TakeoverManager takeovers;

    public AppEventApiHandler(TakeoverManager takeovers) {
        this.takeovers = takeovers;
    }

    @Override
    public String getApiMethod() {
        return "reportAppEvent";
    }

    @Override
    public void handleResponse(Api api, ApiPayload payload) {
        // optJSONObject gives null when takeover is absent or not an object, so such responses do
        // nothing.
        JSONObject takeover = payload.getApiParams().getParams().optJSONObject("takeover");
        if (takeover != null) {
            try {
                takeovers.request(takeover);
            } catch (JSONException e) {
                // A malformed command is logged and not rethrown, so handling the response still
                // ends normally.
                logger.w("Takeover command not run: %s", e);
            }
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        logger.w("App event not reported: %s", payload.getError());
    }
}
