package galnofen.android.takeover.impl;

import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;

/**
 * A request for one takeover: the feature wanted, its event and the callback that follows it.
 */
public class TakeoverRequest {
    private final TakeoverEvent takeoverEvent;
    private final TakeoverCallback callback;

    public TakeoverRequest(TakeoverEvent takeoverEvent, TakeoverCallback callback) {
        this.takeoverEvent = takeoverEvent;
        this.callback = callback;
    }

    public String getFeature() {
        return takeoverEvent.getFeature();
    }

    public void setFeature(String feature) {
        takeoverEvent.setFeature(feature);
    }

    public TakeoverEvent getTakeoverEvent() {
        return takeoverEvent;
    }

    public TakeoverCallback getCallback() {
        return callback;
    }
}
