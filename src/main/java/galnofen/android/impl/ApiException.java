package galnofen.android.impl;

import galnofen.android.GalnofenException;

/**
 * An API call that failed: the server's error ("CODE: message") or the transport's.
 */
public class ApiException extends GalnofenException {
    public ApiException(String message) {
        super(message);
    }
}
