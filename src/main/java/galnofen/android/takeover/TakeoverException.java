/*
 * Failure of a takeover request, passed to the callback's onFailTakeover.
 */
package galnofen.android.takeover;

import galnofen.android.GalnofenException;

public class TakeoverException extends GalnofenException {
    public TakeoverException(String message) {
        super(message);
    }
}
