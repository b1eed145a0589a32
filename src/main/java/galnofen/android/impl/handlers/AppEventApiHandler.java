package galnofen.android.impl.handlers;

import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;

/**
 * Sends the app's events to the server.
 */
public class AppEventApiHandler extends BaseApiHandler {
    @Override
    public String getApiMethod() {
        return "reportAppEvent";
    }

    @Override
    public void handleResponse(Api api, ApiPayload payload) {
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {
        logger.w("App event not reported: %s", payload.getError());
    }
}
