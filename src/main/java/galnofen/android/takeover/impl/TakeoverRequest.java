package galnofen.android.takeover.impl;

import galnofen.android.impl.Command;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;

import org.json.JSONObject;

/**
 * A request for one takeover: the feature wanted, its event, the callback that follows it and the
 * cargo of the server's command that named it, sent on with the page's API method.
 */
public class TakeoverRequest implements Command {
    private final TakeoverEvent takeoverEvent;
    private final TakeoverCallback callback;
    private JSONObject cargo = new JSONObject();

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

    public JSONObject getCargo() {
        return cargo;
    }

    public void setCargo(JSONObject cargo) {
        this.cargo = cargo;
    }
}
