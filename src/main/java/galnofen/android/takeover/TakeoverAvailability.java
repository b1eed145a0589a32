package galnofen.android.takeover;

/**
 * How many takeovers a plugin can show now, and whether it can show them without waiting.
 */
public class TakeoverAvailability {
    private final int available;
    private final boolean immediate;

    public TakeoverAvailability(int available, boolean immediate) {
        this.available = available;
        this.immediate = immediate;
    }

    public int getAvailable() {
        return available;
    }

    public boolean isImmediate() {
        return immediate;
    }
}
