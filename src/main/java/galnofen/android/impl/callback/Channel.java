/*
 * Holds one named set of callbacks for CallbackCenter, which adds, removes and reads them through
 * the package-private methods below.
 */
package galnofen.android.impl.callback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import galnofen.android.Callback;

/**
 * A named group of callbacks, kept in the order they were added.
 */
public class Channel {
    private final String name;
    /**
     * CopyOnWriteArraySet lets CallbackCenter iterate while others add or remove, and a duplicate
     * add returns false.
     */
    private final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * False for a callback already held, so CallbackCenter then sends no onCallbackAdd.
     */
    boolean add(Callback callback) {
        return callbacks.add(callback);
    }

    boolean remove(Callback callback) {
        return callbacks.remove(callback);
    }

    Set<Callback> getCallbacks() {
        return callbacks;
    }
}
