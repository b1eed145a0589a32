package galnofen.android.impl.api;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONObject;

/**
 * What travels with one request: the parameters sent, its retries, and the server's answer.
 */
public class ApiPayload {
    /**
     * The parameters of the server's answer.
     */
    public static class ApiParams {
        private final JSONObject params;

        ApiParams(JSONObject params) {
            this.params = params;
        }

        public JSONObject getParams() {
            return params;
        }

        public JsonHelper.JsonValue getParamTraverse(String... keys) {
            return JsonHelper.traverse(params, keys);
        }

        public String getParamAsString(String key) {
            return getParamTraverse(key).asString();
        }
    }

    /**
     * How many more times a request that fails to reach the server is sent again.
     */
    public static class Retry {
        private int attemptsRemaining = 2;
        private int attempts;

        public int getAttemptsRemaining() {
            return attemptsRemaining;
        }

        public void setAttemptsRemaining(int attemptsRemaining) {
            this.attemptsRemaining = attemptsRemaining;
        }

        int countAttempt() {
            return ++attempts;
        }
    }

    private final JSONObject requestParams;
    private final Retry retry = new Retry();
    private ApiParams apiParams = new ApiParams(new JSONObject());
    private ApiException error;

    public ApiPayload(JSONObject requestParams) {
        this.requestParams = requestParams == null ? new JSONObject() : requestParams;
    }

    public JSONObject getRequestParams() {
        return requestParams;
    }

    public Retry getRetry() {
        return retry;
    }

    public ApiParams getApiParams() {
        return apiParams;
    }

    /**
     * Null unless the server answered with an error or the request failed.
     */
    public ApiException getError() {
        return error;
    }

    void setResponse(JSONObject result, ApiException error) {
        this.apiParams = new ApiParams(result == null ? new JSONObject() : result);
        this.error = error;
    }
}
