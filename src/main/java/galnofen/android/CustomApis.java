/*
 * Calls a server API by name. invokeApi captures the name and params, setCallback is optional, and
 * execute hands a handler plus the params to the SDK's API manager. The handler sends both success
 * and failure payloads to the main thread, where the callback gets the result params and the
 * error.
 */
package galnofen.android;

import android.os.Handler;
import android.os.Looper;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;

import org.json.JSONObject;

/**
 * Calls the app's own server APIs by name: invokeApi(name, params).setCallback(cb).execute().
 */
public final class CustomApis {
    private CustomApis() {
    }

    public static CustomApiRequest invokeApi(String name, JSONObject params) {
        return new CustomApiRequest(name, params);
    }

    public static class CustomApiRequest {
        private final String name;
        private final JSONObject params;
        /**
         * Not final; the value is read when the result is delivered, so a callback set after
         * execute still takes effect if it is set before delivery.
         */
        private InvokeCustomApiCallback callback;

        CustomApiRequest(String name, JSONObject params) {
            this.name = name;
            this.params = params;
        }

        public CustomApiRequest setCallback(InvokeCustomApiCallback callback) {
            this.callback = callback;
            return this;
        }

        public void execute() {
            // Bound to the main looper so delivery runs on the main thread, whatever thread the
            // manager reports on.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            GalnofenServices.getInstance().getApiManager().execute(new BaseApiHandler() {
                @Override
                public String getApiMethod() {
                    return name;
                }

                @Override
                public void handleResponse(Api api, ApiPayload payload) {
                    // Success and failure take the same path; the callback tells them apart only
                    // by the error argument.
                    deliver(payload);
                }

                @Override
                public void handleFailure(Api api, ApiPayload payload) {
                    deliver(payload);
                }

                private void deliver(final ApiPayload payload) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no callback the call is still made and its result is dropped.
                            if (callback != null) {
                                // Each delivery gets a new CallbackContext named after the API.
                                callback.onInvokeCustomApi(name, payload.getApiParams().getParams(),
                                        new CallbackContext(name), payload.getError());
                            }
                        }
                    });
                }
            }, params);
        }
    }
}
