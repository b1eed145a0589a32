/*
 * A WebView that runs JavaScript by loading javascript: URLs and reports results back to functions
 * in the page. While attached to a window it is registered with a weakly held CallbackCenter under
 * its owner id, and it is unregistered on detach. A hidden 1x1 EditText takes focus while a URL
 * loads into a focused view, so the focused page element is left before the load and focus returns
 * afterwards. Loads into a focused view, and every postUrl, are posted to a Handler on the main
 * looper.
 */
package galnofen.android.impl.ui.webView;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;

public class JsWebView extends WebView implements JsExecuteCallback, WebViewInputCallback {
    private static final Logger LOGGER = new Logger(JsWebView.class, "WEBVIEW");

    protected final String webViewId;
    /**
     * Held weakly, so this view does not keep the callback center reachable; each use checks get()
     * for null.
     */
    private final WeakReference<CallbackCenter> callbackCenter;
    protected final Handler handler;

    /**
     * One-pixel focus target added as a child view; it is created only outside edit mode, so in
     * the layout editor it stays null.
     */
    private EditText mFocusDistraction;
    protected Context mContext;

    public JsWebView(Context context, CallbackCenter callbackCenter, final String ownerObjId) {
        super(context);
        this.mContext = context;
        this.webViewId = ownerObjId;
        // init runs before callbackCenter and handler are assigned, so it must not use them.
        init(context);

        this.callbackCenter = new WeakReference<CallbackCenter>(callbackCenter);
        // Bound to the main looper of the application context, so posted loads run on the UI
        // thread whichever thread calls in.
        this.handler = new Handler(context.getApplicationContext().getMainLooper());
    }

    @Override
    public void callback(String callbackId, JSONArray args) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(callbackId);
            sb.append("(\"");
            sb.append(URLEncoder.encode(args.toString(), "UTF-8"));
            sb.append("\"");
            sb.append(")");
            execute(sb.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(final String script) {
        // Goes through this class's loadUrl, so the focus handling and main-thread posting apply
        // to every script.
        loadUrl("javascript:" + script);
    }

    public String getWebViewId() {
        return webViewId;
    }

    public void init(final Context context) {
        if (!isInEditMode()) {
            mContext = context;
            mFocusDistraction = new EditText(context);
            mFocusDistraction.setBackgroundResource(android.R.color.transparent);
            addView(mFocusDistraction);
            mFocusDistraction.getLayoutParams().width = 1;
            mFocusDistraction.getLayoutParams().height = 1;
            LOGGER.d("INIT:" + this.webViewId);
        }
    }

    /**
     * When focused, the load is posted to the main thread and wrapped by moving focus to the
     * helper EditText and back; otherwise it loads at once on the caller's thread.
     */
    public void loadUrl(final String url) {
        if (this.isFocused()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LOGGER.d("loadUrl " + url);

                    // First unfocus from element
                    mFocusDistraction.requestFocus();

                    // This changes the HTML
                    JsWebView.super.loadUrl(url);

                    // And refocus
                    requestFocus();
                }
            });
        } else {
            super.loadUrl(url);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (callbackCenter.get() != null) {
            // Registers under webViewId so callbacks addressed to this owner reach this view while
            // it is on screen.
            callbackCenter.get().addCallback(this, this.webViewId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (callbackCenter.get() != null) {
            // Unregisters before the base detach, so this view stops receiving callbacks once it
            // leaves the window.
            callbackCenter.get().removeCallback(this, this.webViewId);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onWebViewInputComplete(final String txt, final String counterTxt, WebViewInputException e) {
        loadUrl(String.format("javascript:onWebViewInputComplete(%s, %s, %s)", (txt == null ? null : quoteJs(txt)), (counterTxt == null ? null : quoteJs(counterTxt)), (e == null ? null : quoteJs(e.getMessage()))));
    }

    // Wraps a value in a single-quoted JavaScript string literal.
    private static String quoteJs(final String value) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; e.g. it's becomes 'it\'s'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r") + "'";
    }

    @Override
    public void postUrl(final String url, final byte[] postData) {
        // Always posted, even when called on the main thread, so the load runs after the work
        // already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LOGGER.d("postUrl " + url);
                JsWebView.super.postUrl(url, postData);
            }
        });
    }

}
