package galnofen.android;

import org.json.JSONObject;

/**
 * Gets the outcome of a custom API call on the main thread: the result (never null, empty when
 * the server sent none) and the error, or null on success.
 */
public interface InvokeCustomApiCallback extends Callback {
    void onInvokeCustomApi(String apiName, JSONObject result, CallbackContext callbackContext,
                           GalnofenException error);
}
