package galnofen.android.impl.api;

/**
 * One request to send: the method, its type, its payload and the handler of its outcome.
 */
public class ApiRequest {
    /**
     * Init requests go out at once; the others wait until the init has set up the routes.
     */
    public enum ApiRequestType {
        Init, Normal
    }

    private final String method;
    private final ApiHandler handler;
    private ApiRequestType type;
    private ApiPayload apiPayload;

    public ApiRequest(String method, ApiRequestType type, ApiPayload apiPayload, ApiHandler handler) {
        this.method = method;
        this.type = type;
        this.apiPayload = apiPayload;
        this.handler = handler;
    }

    public String getMethod() {
        return method;
    }

    public ApiHandler getHandler() {
        return handler;
    }

    public ApiRequestType getType() {
        return type;
    }

    public void setType(ApiRequestType type) {
        this.type = type;
    }

    public ApiPayload getApiPayload() {
        return apiPayload;
    }

    public void setApiPayload(ApiPayload apiPayload) {
        this.apiPayload = apiPayload;
    }
}
