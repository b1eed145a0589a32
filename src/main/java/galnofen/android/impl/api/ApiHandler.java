package galnofen.android.impl.api;

import org.json.JSONObject;

/**
 * Builds the requests of one API method and handles their outcome.
 */
public interface ApiHandler {
    String getApiMethod();

    ApiRequest.ApiRequestType getApiRequestType();

    ApiRequest createRequest(JSONObject params);

    /**
     * Whether a new request would repeat one still pending, and so is not sent.
     */
    boolean isSameCall(JSONObject newRequest, JSONObject originalRequest);

    void handleResponse(Api api, ApiPayload payload);

    /**
     * The server answered with an error, or the request failed after its retries.
     */
    void handleFailure(Api api, ApiPayload payload);

    /**
     * The request to send again after a transport failure.
     */
    ApiRequest handleRetry(ApiPayload payload);
}
