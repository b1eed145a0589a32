package galnofen.android.impl.plugin;

import galnofen.android.Callback;

/**
 * Told on the system channel each time the PluginManager has discovered and preloaded the plugins.
 */
public interface PluginMangerLifeCycleCallback extends Callback {
    void onPluginManagerUpdate();
}
