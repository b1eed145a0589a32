package galnofen.android.takeover;

/**
 * The plugin asked to load a takeover does not serve its feature.
 */
public class TakeoverFeatureNotSupportedException extends TakeoverException {
    public TakeoverFeatureNotSupportedException(String message) {
        super(message);
    }
}
