package galnofen.android.impl.api.handlers;

import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * A normal request for the handler's method. Each call is sent, even with the parameters of one
 * still pending.
 */
public abstract class BaseApiHandler implements ApiHandler {
    protected final Logger logger = new Logger(getClass());

    @Override
    public ApiRequest createRequest(JSONObject params) {
        return new ApiRequest(getApiMethod(), getApiRequestType(), new ApiPayload(params), this);
    }

    @Override
    public ApiRequest.ApiRequestType getApiRequestType() {
        return ApiRequest.ApiRequestType.Normal;
    }

    @Override
    public boolean isSameCall(JSONObject newRequest, JSONObject originalRequest) {
        return false;
    }

    /**
     * The same request again, keeping the payload and so its count of attempts left.
     */
    @Override
    public ApiRequest handleRetry(ApiPayload payload) {
        ApiRequest request = createRequest(payload.getRequestParams());
        request.setApiPayload(payload);
        return request;
    }
}
