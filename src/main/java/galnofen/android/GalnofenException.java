package galnofen.android;

/**
 * Base of every exception the SDK hands to the app.
 */
public class GalnofenException extends Exception {
    public GalnofenException(String message) {
        super(message);
    }
}
