package galnofen.android.impl.plugin.interfaces;

import galnofen.android.impl.plugin.PluginContext;
import galnofen.android.impl.plugin.PluginMetadata;

/**
 * A part of the SDK that the envars can switch on, found by the scan of
 * galnofen.android.impl.plugins. PluginLoader hands it its context and metadata, then calls init()
 * if it is enabled.
 */
public interface Plugin {
    void init();

    boolean isEnabled();

    void setPluginContext(PluginContext context);

    void setMetadata(PluginMetadata metadata);

    PluginMetadata getMetadata();
}
