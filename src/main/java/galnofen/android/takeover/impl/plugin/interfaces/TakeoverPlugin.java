/*
 * TakeoverManager calls these in order on each plugin: setDefaultValues, then isAvailable and a
 * positive getAvailable count; the first plugin that passes both checks gets loadTakeover.
 */
package galnofen.android.takeover.impl.plugin.interfaces;

import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;

/**
 * A plugin that loads takeovers of one or more features.
 */
public interface TakeoverPlugin extends Plugin {
    TakeoverRequest setDefaultValues(TakeoverRequest request);

    boolean isAvailable(TakeoverRequest request);

    TakeoverAvailability getAvailability(TakeoverRequest request);

    void loadTakeover(TakeoverRequest request);
}
