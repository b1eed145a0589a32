package galnofen.android.impl.ui;

import android.webkit.WebView;

import galnofen.android.impl.util.StringInterpolation;

import org.json.JSONObject;

/**
 * How a web view plugin loads and shows its page, read from the plugin's envars: "method" (the
 * API method answering the page's URL), "baseUrl" (the page's URL when no API method is used;
 * "{key}" is filled in by the interpolation) and "followLinks" (whether the page's web links open
 * in the web view rather than in another app).
 */
public class GalnofenWebViewConfiguration {

    /**
     * How the web view looks.
     */
    public static class GalnofenViewStyle {
        private boolean scrollable;
        private Integer backgroundColor;

        public boolean isScrollable() {
            return scrollable;
        }

        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        /**
         * Sets what this style names on the view; scrolling is fixed when the view is made.
         */
        public void applyTo(WebView view) {
            if (backgroundColor != null) {
                view.setBackgroundColor(backgroundColor);
            }
        }
    }

    private final JSONObject envars;
    private final GalnofenViewStyle style = new GalnofenViewStyle();
    private StringInterpolation interpolation;
    private boolean useMethodInvocation;

    public GalnofenWebViewConfiguration(JSONObject envars) {
        this.envars = envars;
    }

    public String getMethod() {
        return envars.optString("method", null);
    }

    public String getBaseUrl() {
        String baseUrl = envars.optString("baseUrl", null);
        return interpolation == null ? baseUrl : interpolation.interpolateString(baseUrl);
    }

    public boolean shouldFollowLinks() {
        return envars.optBoolean("followLinks", false);
    }

    /**
     * Whether the page's URL comes from the API method rather than from the baseUrl.
     */
    public boolean shouldUseApiMethod() {
        return useMethodInvocation;
    }

    public void setUseMethodInvocation(boolean useMethodInvocation) {
        this.useMethodInvocation = useMethodInvocation;
    }

    public void setUrlStringInterpolation(StringInterpolation interpolation) {
        this.interpolation = interpolation;
    }

    public GalnofenViewStyle getGalnofenViewStyle() {
        return style;
    }
}
