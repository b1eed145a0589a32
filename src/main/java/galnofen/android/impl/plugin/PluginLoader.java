/*
 * Creates, checks and initializes one plugin from its metadata. load builds the instance through
 * its public no-argument constructor and attaches the context and metadata. It applies the
 * child-safe rule when asked, then runs init only if the plugin's envars enable it. A plugin that
 * passes every step is kept and marked loaded, and any failure is logged and leaves getPlugin
 * returning null. run performs load on the calling thread.
 */
package galnofen.android.impl.plugin;

import galnofen.android.AgeRatingException;
import galnofen.android.Callback;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader<T extends Plugin> implements Runnable
{
    private static Logger log = new Logger(PluginLoader.class);

    private final PluginContext context;
    private T plugin;
    /**
     * Set only after init returns without throwing. PluginManager checks it through pluginLoaded
     * before taking the plugin.
     */
    private boolean isDone;
    private final PluginMetadata metadata;
    private boolean childSafeRequired;

    public PluginLoader(PluginMetadata aPluginMetadata, PluginContext aContext, boolean aChildSafeRequired)
    {
        this.metadata = aPluginMetadata;
        this.context = aContext;
        this.childSafeRequired = aChildSafeRequired;
    }

    /**
     * Settings come from the plugin's envars namespace. A system plugin with no entry there uses
     * its own defaults instead, and a null result or a JSONException yields an empty object.
     */
    JSONObject getPluginEnvars(Plugin plugin)
    {
        Envars envars = context.getEnvars();

        JSONObject pluginSettings = envars.getJson(plugin.getMetadata().getEnvarsNamespace());

        if (!envars.hasJson(plugin.getMetadata().getEnvarsNamespace()))
        {
            if (plugin instanceof SystemPlugin)
            {
                pluginSettings = null;
                try
                {
                    pluginSettings = ((SystemPlugin) plugin).getDefaultEnvars();
                }
                catch (JSONException e)
                {
                }
            }
        }

        if ((pluginSettings == null))
        {
            pluginSettings = new JSONObject();
        }

        return pluginSettings;
    }

    private void load()
    {
        try
        {
            Class<? extends Plugin> clazz = metadata.getPluginClass();
            Object instance = clazz.getConstructor().newInstance();

            if (Plugin.class.isInstance(instance))
            {
                T plugin = (T) instance;
                plugin.setPluginContext(context);
                plugin.setMetadata(metadata);

                boolean accepted = true;

                // In child mode a plugin must carry ChildSafe, and each listed class must resolve
                // through Class.forName. The first class that is missing rejects the plugin.
                if (this.childSafeRequired)
                {
                    if (!metadata.isChildSafe())
                    {
                        accepted = false;
                    }
                    else
                    // required childsafe classes
                    {
                        if (metadata.getRequiredChildSafeClasses() != null)
                        {
                            for (String name : metadata.getRequiredChildSafeClasses())
                            {
                                try
                                {
                                    Class.forName(name);
                                }
                                catch (ClassNotFoundException e)
                                {
                                    accepted = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                // A rejection is logged at debug level by its own catch, while other failures are
                // logged as warnings.
                if (!accepted)
                    throw ExceptionManager.newException(AgeRatingException.class, metadata.getPluginName() + " cannot be loaded. Required age rating is not met.");

                // A disabled plugin is built but never initialized or stored, so isDone stays
                // false.
                if (isPluginEnabled(plugin))
                {
                    plugin.init();
                    // Callback plugins join the system channel, and PluginManager.init removes
                    // them again when it clears its cache.
                    if (plugin instanceof Callback)
                    {
                        context.getGalnofenServices().getCallbackCenter().addCallback((Callback) plugin, context.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel());
                    }
                    this.plugin = plugin;
                    this.isDone = true;
                }
            }
            else
            {
                throw ExceptionManager.newException(PluginException.class, "Plugin is not a subclass of interface " + Plugin.class.getName());
            }

        }
        catch (AgeRatingException e)
        {
            log.d("Error during instantiating plugins", e);
        }
        catch (Throwable e)
        {
            log.w("Error during instantiating plugins", e);
        }

    }

    /**
     * 
     * @return the plugin
     */
    public T getPlugin()
    {
        return plugin;
    }

    /**
     * Check to see if the plugin is enabled
     */
    public boolean isPluginEnabled(Plugin plugin)
    {
        JSONObject settings;

        boolean defaulEnable;
        // A non-system plugin needs an envars entry under its namespace, and a system plugin does
        // not. The settings' "enabled" flag then decides and defaults to true. A system plugin
        // with no entry and no such flag is enabled, while {"enabled":false} disables any plugin.
        boolean hasEnvarsWithName = context.getEnvars().hasEnvarsWithName(plugin.getMetadata().getEnvarsNamespace());
        defaulEnable = (plugin instanceof SystemPlugin) ? true : hasEnvarsWithName;

        if (!defaulEnable)
        {
            return false;
        }

        settings = getPluginEnvars(plugin);

        return settings.optBoolean("enabled", true);
    }

    public boolean pluginLoaded()
    {
        return isDone;
    }

    @Override
    public void run()
    {
        load();

    }

}
