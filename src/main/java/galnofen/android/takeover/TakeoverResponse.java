package galnofen.android.takeover;

/**
 * A loaded takeover, ready to be shown.
 */
public interface TakeoverResponse {
    /**
     * Puts the takeover's own view over the current activity.
     */
    void showBuiltInView();
}
