/*
 * Reported to a WebViewInputCallback when the text input for a page fails.
 */
package galnofen.android.impl.ui.webView;

import galnofen.android.GalnofenException;

public class WebViewInputException extends GalnofenException {
    public WebViewInputException(String message) {
        super(message);
    }
}
