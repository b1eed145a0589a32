/*
 * Turns the plugin classes found by GalnofenDiscovery into PluginMetadata entries, one for each
 * plugin name in the envars and one for each system plugin. discover first takes
 * GalnofenDiscovery's map. It then maps each name to a class named after it and checks that
 * class's annotation, dependency class and OS range before registering it. Each registration goes
 * into a name-keyed registry, an interface-keyed index and, where marked, the system and preload
 * lists that PluginManager reads. The registries are never cleared, so a name registered once is
 * reused on every later discover.
 */
package galnofen.android.impl.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDiscovery
{
    private static final Logger log = new Logger(PluginDiscovery.class);

    private final GalnofenContext context;
    private final GalnofenDiscovery galnofenDiscovery;

    /**
     * Empty until scanPluginClasses runs. Registration looks classes up here, so a lookup made
     * before discover finds nothing.
     */
    private HashMap<String, Class<? extends Plugin>> allPlugins = new HashMap<String, Class<? extends Plugin>>();

    /**
     * Keyed by the symlink part of a plugin name, which is the key getMetadataByName looks up.
     */
    private final HashMap<String, PluginMetadata> pluginRegistry = new HashMap<String, PluginMetadata>();
    /**
     * Keyed by fully qualified interface name, and holds only the interfaces a plugin class
     * declares directly.
     */
    private final HashMap<String, LinkedList<PluginMetadata>> interfaceRegistry = new HashMap<String, LinkedList<PluginMetadata>>();
    private final LinkedList<PluginMetadata> preloadPlugins = new LinkedList<PluginMetadata>();
    private final LinkedList<PluginMetadata> systemPlugins = new LinkedList<PluginMetadata>();

    private final Envars envars;

    public PluginDiscovery(GalnofenContext aContext, Envars aEnvars, GalnofenDiscovery galnofenDiscovery)
            throws GalnofenException
    {
        if ((aEnvars == null) && (galnofenDiscovery == null))
        {
            ExceptionManager.newException(PluginException.class, "Illegal Operation, plugin context or galnofenDiscovery is null");
        }

        this.envars = aEnvars;
        this.context = aContext;
        this.galnofenDiscovery = galnofenDiscovery;
    }

    /**
     * Takes GalnofenDiscovery's own map, so later lookups see whatever its scan has filled in.
     */
    private HashMap<String, Class<? extends Plugin>> allAvailablePlugins()
    {
        allPlugins = galnofenDiscovery.getPluginClasses();
        return allPlugins;
    }

    /**
     * Resolves one name to metadata, registering it on first use. "ads:banner" gives base "ads",
     * symlink "banner" and class AdsPlugin, while a plain "ads" gives symlink "ads" and the same
     * class. Only the first two colon-separated parts are used. It returns null when no scanned
     * class has the derived name, and an empty name throws from charAt, which discover catches.
     */
    private PluginMetadata discoverAndRegisterPluginMetadata(String pluginName)
            throws GalnofenException
    {
        PluginMetadata plugin = null;
        String pluginBaseName;
        String pluginSymlink = "";
        String tmp[] = pluginName.split(":");
        if (tmp.length > 1)
        {
            pluginBaseName = tmp[0];
            pluginSymlink = tmp[1];
        }
        else
        {
            pluginBaseName = tmp[0];
            pluginSymlink = tmp[0];
        }

        String pluginClassName = Character.toUpperCase(pluginBaseName.charAt(0))
                + pluginBaseName.substring(1)
                + "Plugin";

        // An existing entry is returned as it is, without repeating the annotation, dependency and
        // OS checks.
        if (pluginRegistry.containsKey(pluginSymlink))
            plugin = pluginRegistry.get(pluginSymlink);
        else
        {
            Class<? extends Plugin> pluginClass;
            pluginClass = allPlugins.get(pluginClassName);
            if (pluginClass != null)
            {
                LinkedList<Class<?>> interfaces = getClassInterface(pluginClass);

                galnofen.android.impl.plugin.anotations.Plugin annotation = pluginClass.getAnnotation(galnofen.android.impl.plugin.anotations.Plugin.class);
                if (annotation == null)
                {
                    throw ExceptionManager.newException(PluginException.class, "Cannot find annotation galnofen.android.core.plugin.anotations.Plugin for plugin " + pluginSymlink);
                }

                String version = annotation.version();
                String ensureExist = annotation.ensureExist();

                // A non-empty ensureExist names a class that must load from the app's own APK
                // through a new DexClassLoader, whose optimized output goes to the cache
                // directory. Any failure stops registration with a PluginException.
                if ((ensureExist != null) && (!ensureExist.equals("")))
                {
                    try
                    {
                        final Context appContext = context.getContext();
                        final String dexInternalStoragePath = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).sourceDir;
                        final PathClassLoader bootClassLoader = new PathClassLoader(dexInternalStoragePath, Thread.currentThread().getContextClassLoader());
                        final String optimizedDexOutputPath = new ContextWrapper(appContext).getCacheDir().getAbsolutePath();
                        DexClassLoader cl = new DexClassLoader(dexInternalStoragePath, optimizedDexOutputPath, null, bootClassLoader);

                        cl.loadClass(ensureExist);
                    }
                    catch (Exception e)
                    {
                        throw ExceptionManager.wrapException(PluginException.class, "Plugin dependencies not resolved,  " + ensureExist + " not found.", e);
                    }
                }
                if ((annotation.minimumOSVersion() >= Build.VERSION.SDK_INT) || (Build.VERSION.SDK_INT >= annotation.maximumOSVersion()))
                {
                    throw ExceptionManager.newException(PluginException.class, "Plugin is not supported under this System version: " + android.os.Build.VERSION.SDK_INT);
                }

                // A plugin without ChildSafe is recorded as not child-safe. The required list
                // stays null when the annotation is absent or lists no classes, and PluginLoader
                // skips the class check for null.
                ChildSafe childsafeannotation = pluginClass.getAnnotation(ChildSafe.class);
                boolean isChildSafe = childsafeannotation != null;
                List<String> required = (isChildSafe && (childsafeannotation.childSafeClasses().length != 0)) ? Arrays.asList(childsafeannotation.childSafeClasses())
                        : null;

                plugin = new PluginMetadata(pluginClass, interfaces, version, pluginName, pluginSymlink, isChildSafe, required);
                // Registered before the index and lists are updated, so a throw earlier in this
                // method leaves nothing registered.
                pluginRegistry.put(pluginSymlink, plugin);
                if (SystemPlugin.class.isAssignableFrom(pluginClass))
                {
                    log.d("new system plugin metadata registered: %s", pluginSymlink);
                }
                else
                {
                    log.d("new plugin metadata registered: %s", pluginSymlink);
                }
                // Two symlinks for the same class produce two metadata objects, so both appear
                // under each of its interfaces.
                for (Class<?> interfaceclass : interfaces)
                {
                    LinkedList<PluginMetadata> pluginsWithSameInterface = interfaceRegistry.get(interfaceclass.getName());
                    if (pluginsWithSameInterface == null)
                    {
                        pluginsWithSameInterface = new LinkedList<PluginMetadata>();
                        interfaceRegistry.put(interfaceclass.getName(), pluginsWithSameInterface);
                    }
                    if (!pluginsWithSameInterface.contains(plugin))
                    {
                        pluginsWithSameInterface.add(plugin);
                    }
                }
                // The system and preload lists are appended to once per symlink, because repeat
                // calls return at the registry check above.
                if (SystemPlugin.class.isAssignableFrom(pluginClass))
                {
                    systemPlugins.add(plugin);
                }
                if (annotation.preload())
                {
                    preloadPlugins.add(plugin);
                }
            }
        }
        return pluginRegistry.get(pluginSymlink);
    }

    /**
     * getInterfaces lists only the interfaces declared on this class, not those of its
     * superclasses or superinterfaces.
     */
    private LinkedList<Class<?>> getClassInterface(Class<? extends Plugin> pluginClass)
    {
        LinkedList<Class<?>> retval = new LinkedList<Class<?>>();
        Class<?>[] interfaces = pluginClass.getInterfaces();
        for (Class<?> interfaceclass : interfaces)
        {
            retval.add(interfaceclass);
        }
        return retval;
    }

    public void discover()
            throws GalnofenException
    {
        log.d("#DISCOVERY START");
        // Plugin names are the top-level envars keys plus the keys of galnofen.plugins. The
        // "galnofen" key itself is not a plugin.
        JSONObject envars = this.envars.getEnvars();

        // optJSONObject yields null when the key is absent or not an object, and then plugin names
        // come from the top level alone.
        JSONObject galnofen = envars.optJSONObject("galnofen");

        JSONObject pluginsEnvars = new JSONObject();

        if (galnofen != null)
        {
            if (galnofen.has("plugins"))
            {
                pluginsEnvars = galnofen.optJSONObject("plugins");
            }
        }
        JSONObject pluginNamespaces = new JSONObject();

        pluginNamespaces = JsonHelper.mergeJSONObject(pluginNamespaces, envars);
        pluginNamespaces = JsonHelper.mergeJSONObject(pluginNamespaces, pluginsEnvars);

        // Removed after both merges, so the "galnofen" key is gone whichever source supplied it.
        pluginNamespaces.remove("galnofen");

        // Must run before the name loop, since registration reads allPlugins.
        scanPluginClasses();

        JSONArray pluginNames = pluginNamespaces.names();
        if (pluginNames != null)
        {
            for (int i = 0; i < pluginNames.length(); i++)
            {
                try
                {
                    // A failure for one name, such as an unsupported OS version or a missing
                    // dependency class, is logged and the loop moves on to the next name.
                    String pluginName = pluginNames.optString(i, "");
                    discoverAndRegisterPluginMetadata(pluginName);
                }
                catch (Exception e)
                {
                    log.d(e);
                }
            }
        }

        // System plugins are registered even without an envars entry. Their name is the text
        // before "Plugin" in the class name with its first letter lower-cased, e.g.
        // "AnalyticsPlugin" gives "analytics" and "DailyRewardPlugin" gives "dailyReward".
        ArrayList<Class<? extends Plugin>> clazzes = new ArrayList<Class<? extends Plugin>>(galnofenDiscovery.getPluginClasses().values());
        Iterator<Class<? extends Plugin>> iterator = clazzes.iterator();
        while (iterator.hasNext())
        {
            Class<? extends Plugin> clazz = iterator.next();
            if (SystemPlugin.class.isAssignableFrom(clazz))
            {
                try
                {
                    // A class whose name starts with "Plugin", such as PluginX, splits to an empty
                    // first part, so charAt throws and the catch skips it.
                    String name = clazz.getSimpleName().split("Plugin")[0];
                    name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
                    // Passed without a colon, so the symlink equals the derived name, and an entry
                    // already made from the envars under that name is reused.
                    discoverAndRegisterPluginMetadata(name);

                }
                catch (Exception e)
                {
                    log.d(e);
                }
            }
        }
        log.d("#DISCOVERY END");
    }

    public PluginMetadata getMetadataByName(String name)
    {
        return pluginRegistry.get(name);
    }

    /**
     * Returns the index's own list, so callers see later registrations. An unknown interface gets
     * a new empty list.
     */
    public LinkedList<PluginMetadata> getPluginsByInterface(Class<?> key)
    {
        LinkedList<PluginMetadata> retval = interfaceRegistry.get(key.getName());
        if (retval == null)
        {
            return new LinkedList<PluginMetadata>();
        }
        return retval;
    }

    /**
     * Both this list and the system list are live and only grow, and PluginManager.preloadPlugins
     * iterates them.
     */
    public LinkedList<PluginMetadata> getPreloadPlugins()
    {
        return preloadPlugins;
    }

    public LinkedList<PluginMetadata> getSystemPlugins()
    {
        return systemPlugins;
    }

    /**
     * Protected so a subclass can change where the class map comes from. discover calls it once
     * per run.
     */
    protected void scanPluginClasses()
    {
        allAvailablePlugins();
    }
}
