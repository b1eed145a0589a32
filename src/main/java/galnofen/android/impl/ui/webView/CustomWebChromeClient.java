/*
 * Holds the callback center only weakly, so this client does not keep it alive; once the center
 * has been collected, a window.close() from the page does nothing. ownerObjId is the web view's
 * id, whose channel the dismissal is sent to.
 */
package galnofen.android.impl.ui.webView;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.handlers.DismissMethodHandler;

/**
 * A page that closes its window (window.close()) closes the takeover of its web view.
 */
public class CustomWebChromeClient extends WebChromeClient {
    private final WeakReference<CallbackCenter> callbackCenter;
    private final String ownerObjId;

    public CustomWebChromeClient(WeakReference<CallbackCenter> callbackCenter, String ownerObjId) {
        this.callbackCenter = callbackCenter;
        this.ownerObjId = ownerObjId;
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (callbackCenter.get() != null) {
            DismissMethodHandler.dismiss(callbackCenter.get(), ownerObjId);
        }
    }
}
