package galnofen.android.impl.plugin;

import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;

import galnofen.android.AgeRating;
import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.OptOutChangeCallback;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.callback.Channel;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

public class PluginManager implements OptOutChangeCallback, EnvarsLifecycleCallback
{
    private static Logger LOGGER = new Logger(PluginManager.class, "PLUGIN");

    private PluginContext pluginContext;
    private PluginDiscovery pluginDiscovery;

    private HashMap<String, Plugin> pluginCache = new HashMap<String, Plugin>();

    public PluginManager(GalnofenContext aContext, GalnofenServices aServices, PluginDiscovery aDiscover, ModuleManager aModuleManager)
            throws GalnofenException
    {
        this.pluginContext = new PluginContext(aContext, aServices, aModuleManager);
        this.pluginDiscovery = aDiscover;
    }

    /**
     * Force plugin manager to initialize on UI Thread. It is called by
     * onEnvarsLoad, onEnvarsUpdate and onOptOutChange
     */
    private void initOnUIThread()
    {
        // init() always runs on the main thread. From any other thread it is posted to the plugin
        // context's callback handler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            init();
        }
        else
        {
            pluginContext.getCallbackHandler().post(new Runnable()
            {

                @Override
                public void run()
                {
                    init();
                }
            });
        }
    }

    /**
     * Get the list of all active plugins that are currently enabled
     * 
     * @return the list of all active plugins that are currently enabled
     */
    public LinkedList<Plugin> getAllActivePlugin()
    {
        LinkedList<Plugin> retval = new LinkedList<Plugin>();
        for (Plugin plugin : pluginCache.values())
        {
            if (plugin.isEnabled())
            {
                retval.add(plugin);
            }
        }
        return retval;
    }

    /**
     * Get the plugin that is loaded and initialized based on the plugin's
     * name.
     * 
     * @param namespace
     *            name of the plugin
     * @return plugin
     * @throws PluginException
     *             if the plugin cannot be loaded
     */
    public <T extends Plugin> T getPlugin(String namespace)
            throws galnofen.android.impl.PluginException
    {
        try
        {
            // Only non-null, enabled plugins are ever cached, until the next init. A cache hit
            // returns the same instance, and a miss loads one now.
            if (!pluginCache.containsKey(namespace) && pluginCache.get(namespace) == null)
            {
                PluginMetadata metaData = pluginDiscovery.getMetadataByName(namespace);
                if (metaData == null)
                {
                    throw ExceptionManager.newException(PluginException.class, "Failed " + namespace + " ");
                }
                Plugin plugin = getPlugin(metaData);
                if (plugin == null)
                {
                    throw ExceptionManager.newException(PluginException.class, "Failed : " + namespace + " ");
                }
                else if (!plugin.isEnabled())
                {
                    throw ExceptionManager.newException(PluginException.class, "Failed. Plugin is disabled : " + namespace + " ");
                }
                else
                {
                    pluginCache.put(namespace, plugin);
                    LOGGER.d("plugin loaded: %s", namespace);
                }
            }

            return (T) pluginCache.get(namespace);
        }
        catch (Exception e)
        {
            LOGGER.d(e);
        }
        throw ExceptionManager.newException(PluginException.class, "Failed " + namespace + " ");
    }

    /**
     * Builds a new instance on each call without caching. The age rating is read at call time.
     */
    protected <T extends Plugin> T getPlugin(PluginMetadata pluginMetadata)
    {
        boolean childSafeRequired = false;

        if (this.pluginContext.getGalnofenContext().getCurrentAgeRating() == AgeRating.Child)
        {
            childSafeRequired = true;
        }
        PluginLoader<T> task = new PluginLoader<T>(pluginMetadata, this.pluginContext, childSafeRequired);
        task.run();
        T retval = null;
        if (task.pluginLoaded())
        {
            retval = task.getPlugin();
        }
        return retval;

    }

    public PluginContext getPluginContext()
    {
        return pluginContext;
    }

    @SuppressWarnings("unchecked")
    public <T extends Plugin> LinkedList<T> getPlugins(Class<? extends T> classes)
            throws GalnofenException
    {
        LinkedList<PluginMetadata> pluginsMetadata = pluginDiscovery.getPluginsByInterface(classes);
        LinkedList<T> plugins = new LinkedList<T>();

        for (PluginMetadata metadata : pluginsMetadata)
        {
            try
            {
                Plugin plugin = getPlugin(metadata.getPluginName());
                if ((plugin != null) && (plugin.isEnabled()))
                {
                    plugins.add((T) plugin);
                }
            }
            catch (Exception e)
            {
                LOGGER.d(e);
            }
        }
        return plugins;
    }

    /**
     * Drops the loaded plugins, whose state, opt-out and age rating may have changed, rediscovers
     * all plugins, then preloads. Listeners are told of the update in the finally block, even when
     * discovery fails.
     */
    public synchronized /* multiple callbacks of init can be called */void init()
    {
        try
        {
            for (Plugin plugin : pluginCache.values())
            {
                if (plugin instanceof Callback)
                {
                    pluginContext.getGalnofenServices().getCallbackCenter().removeCallback((Callback) plugin);
                }
            }
            pluginCache.clear();
            pluginDiscovery.discover();
            preloadPlugins();
        }
        catch (GalnofenException e)
        {
            LOGGER.d(e);
        }
        finally
        {
            Channel channel = pluginContext.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel();
            PluginMangerLifeCycleCallback callback = pluginContext.getGalnofenServices().getCallbackCenter().getCallback(PluginMangerLifeCycleCallback.class, channel);
            callback.onPluginManagerUpdate();
        }
    }

    @Override
    public synchronized /* multiple callbacks of init can be called */void onEnvarsLoad()
    {
        initOnUIThread();
    }

    @Override
    public synchronized /* multiple callbacks of init can be called */void onEnvarsUpdate()
    {
        initOnUIThread();
    }

    @Override
    public void onOptOutChange()
    {
        initOnUIThread();
    }

    /**
     * Preload all plugins are meant to be initialized during app's startup.
     */
    public void preloadPlugins()
    {
        // System plugins load before preload plugins. Each failure is logged and does not stop the
        // rest.
        LinkedList<PluginMetadata> systemPlugins = pluginDiscovery.getSystemPlugins();

        for (PluginMetadata metadata : systemPlugins)
        {
            try
            {
                getPlugin(metadata.getPluginName());
            }
            catch (GalnofenException e)
            {
                LOGGER.d(e);
            }
        }

        LinkedList<PluginMetadata> pluginsMetadata = pluginDiscovery.getPreloadPlugins();
        for (PluginMetadata metadata : pluginsMetadata)
        {
            try
            {
                getPlugin(metadata.getPluginName());
            }
            catch (GalnofenException e)
            {
                LOGGER.d(e);
            }
        }
    }
}
