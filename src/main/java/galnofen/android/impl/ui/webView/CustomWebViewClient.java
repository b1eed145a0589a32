package galnofen.android.impl.ui.webView;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import galnofen.android.impl.util.LinkHandler;

/**
 * Hands every link the page follows to the link handler chain; the web view loads only those the
 * chain leaves to it.
 */
public class CustomWebViewClient extends WebViewClient {
    private final LinkHandler linkHandler;

    public CustomWebViewClient(LinkHandler linkHandler) {
        this.linkHandler = linkHandler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return linkHandler.handle(Uri.parse(url));
    }
}
