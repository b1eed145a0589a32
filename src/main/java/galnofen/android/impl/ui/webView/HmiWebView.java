/*
 * Sets up a JsWebView with JavaScript on, the default cache mode, hidden scrollbars and, when not
 * scrollable, blocked drag scrolling. The first constructor builds the default clients and passes
 * them to the second. Those clients are a chrome client holding the callback center weakly, and a
 * web view client whose link handling nests web, HMI and external link handlers. The second
 * constructor lets the third do the base setup, then sets the given clients on the view.
 */
package galnofen.android.impl.ui.webView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.util.LinkHandler;
import galnofen.android.impl.util.Logger;

public class HmiWebView extends JsWebView implements JsExecuteCallback, WebViewInputCallback {
    private static final Logger LOGGER = new Logger(HmiWebView.class);

    public HmiWebView(final Context context, final CallbackCenter callbackCenter,
                      final String ownerObjId, final MethodHandlerRegistry registry, final boolean followLink, final boolean isScrollable) {
        // The link handlers are built nested, each passed into the next; followLink and the
        // registry go to the HMI handler, and the callback center is handed over only as a weak
        // reference.
        this(context, callbackCenter, ownerObjId, isScrollable,
                new CustomWebChromeClient(new WeakReference<CallbackCenter>(callbackCenter), ownerObjId),
                new CustomWebViewClient(new LinkHandler.WebLinkHandler(new LinkHandler.HmiLinkHandler(new LinkHandler.ExternalLinkHandler(null, context, ownerObjId, false, new WeakReference<CallbackCenter>(callbackCenter)), true, followLink, ownerObjId, registry))));
    }

    public HmiWebView(final Context context, final CallbackCenter callbackCenter,
                      final String ownerObjId, final boolean isScrollable,
                      final WebChromeClient webChromeClient,
                      final WebViewClient webViewClient) {
        // The base setup runs first, then the given clients are set on the already configured
        // view.
        this(context, callbackCenter, ownerObjId, isScrollable);

        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
    }

    public HmiWebView(final Context context, final CallbackCenter callbackCenter,
                      final String ownerObjId, final boolean isScrollable) {
        super(context, callbackCenter, ownerObjId);

        if (!isScrollable) {
            // Consuming only ACTION_MOVE stops drag scrolling, while down and up events still
            // reach the view, so taps keep working.
            this.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }
}
