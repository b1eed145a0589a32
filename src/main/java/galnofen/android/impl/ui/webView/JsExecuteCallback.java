package galnofen.android.impl.ui.webView;

import galnofen.android.Callback;

import org.json.JSONArray;

/**
 * A web view's page, reached on the callback channel named by the web view's id: scripts run in
 * it.
 */
public interface JsExecuteCallback extends Callback {
    /**
     * Calls the page's function callbackId with the arguments.
     */
    void callback(String callbackId, JSONArray args);

    void execute(String script);
}
