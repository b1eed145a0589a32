package galnofen.android.impl.api;

/**
 * One API method as it was called: its name and the URL it was sent to.
 */
public class Api {
    private final String method;
    private final String url;

    public Api(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }
}
