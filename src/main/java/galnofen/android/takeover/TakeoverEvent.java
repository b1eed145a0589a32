package galnofen.android.takeover;

import java.util.ArrayList;
import java.util.List;

/**
 * One takeover request as its callbacks see it: its id, the feature asked for and what went wrong.
 */
public class TakeoverEvent {
    private final String takeoverId;
    private String feature;
    private final List<TakeoverException> exceptions = new ArrayList<>();

    public TakeoverEvent(String takeoverId, String feature) {
        this.takeoverId = takeoverId;
        this.feature = feature;
    }

    public String getTakeoverId() {
        return takeoverId;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public void addException(TakeoverException e) {
        exceptions.add(e);
    }

    public List<TakeoverException> getExceptions() {
        return exceptions;
    }
}
