package galnofen.android.impl.plugin;

import java.util.LinkedList;
import java.util.List;

import galnofen.android.impl.plugin.interfaces.Plugin;

/**
 * One registered plugin. Its name is the alias it is registered and looked up by ("ads" for
 * "admob:ads"); its settings sit in the envars under the full name it was discovered by.
 */
public class PluginMetadata {
    private final Class<? extends Plugin> pluginClass;
    private final String envarsNamespace;
    private final String alias;
    private final boolean childSafe;
    private final List<String> requiredChildSafeClasses;

    /**
     * @param interfaces and version are kept by PluginDiscovery's registries and the annotation.
     */
    public PluginMetadata(Class<? extends Plugin> pluginClass, LinkedList<Class<?>> interfaces,
                          String version, String name, String alias, boolean childSafe,
                          List<String> requiredChildSafeClasses) {
        this.pluginClass = pluginClass;
        this.envarsNamespace = name;
        this.alias = alias;
        this.childSafe = childSafe;
        this.requiredChildSafeClasses = requiredChildSafeClasses;
    }

    public Class<? extends Plugin> getPluginClass() {
        return pluginClass;
    }

    public String getPluginName() {
        return alias;
    }

    public String getEnvarsNamespace() {
        return envarsNamespace;
    }

    public boolean isChildSafe() {
        return childSafe;
    }

    /**
     * @return the classes that must be present under a child age rating, or null for none
     */
    public List<String> getRequiredChildSafeClasses() {
        return requiredChildSafeClasses;
    }
}
