package galnofen.android.impl.plugin;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.StringInterpolation;

import org.json.JSONObject;

/**
 * The usual base of a plugin. Its settings and its on/off state follow PluginLoader's rules, read
 * anew from the current envars on each call.
 */
public abstract class BasePlugin implements Plugin {
    private PluginContext pluginContext;
    private PluginMetadata metadata;

    private PluginLoader<Plugin> loader() {
        return new PluginLoader<Plugin>(metadata, pluginContext, false);
    }

    @Override
    public boolean isEnabled() {
        return loader().isPluginEnabled(this);
    }

    /**
     * Flurry's own log and the like are on when the plugin's envars say "debug": true.
     */
    public boolean isDebug() {
        return getEnvars().optBoolean("debug", false);
    }

    /**
     * This plugin's own envars; never null.
     */
    public JSONObject getEnvars() {
        return loader().getPluginEnvars(this);
    }

    public GalnofenContext getGalnofenContext() {
        return pluginContext.getGalnofenContext();
    }

    public GalnofenServices getGalnofenServices() {
        return pluginContext.getGalnofenServices();
    }

    public CallbackCenter getCallbackCenter() {
        return getGalnofenServices().getCallbackCenter();
    }

    /**
     * Fills "{key}" in the plugin's URLs from the galnofen envars, the device (with the install id)
     * and the plugin's envars, the later winning.
     */
    public StringInterpolation getInterpolation() {
        return new StringInterpolation(pluginContext.getEnvars().getJson("galnofen"),
                getGalnofenContext().getDeviceJson(), getEnvars());
    }

    @Override
    public void setPluginContext(PluginContext context) {
        this.pluginContext = context;
    }

    @Override
    public void setMetadata(PluginMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public PluginMetadata getMetadata() {
        return metadata;
    }
}
