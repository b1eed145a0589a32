package galnofen.android.impl.ui.webView;

import galnofen.android.Callback;

/**
 * A web view's page, reached on the callback channel named by the web view's id: told of the text
 * the user entered for it.
 */
public interface WebViewInputCallback extends Callback {
    /**
     * @param e null unless the input failed
     */
    void onWebViewInputComplete(String txt, String counterTxt, WebViewInputException e);
}
