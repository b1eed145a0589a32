/*
 * Finds plugin and module classes by reading the class names listed in each of the app's dex files
 * and loading the ones in two fixed packages. scan fills two maps keyed by simple class name. One
 * holds plugin classes that carry the Plugin annotation, and the other holds classes assignable to
 * Module. The getters hand out these live maps, so a caller sees whatever a scan has added so far.
 * Nothing is cleared between scans, so a repeat scan overwrites entries that have the same simple
 * name.
 */
package galnofen.android.impl.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.dx.MultiDexUtils;
import galnofen.android.impl.module.Module;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

/**
 * The class responsible for scanning modules and plugins
 * 
 */
public class GalnofenDiscovery
{
    /**
     * Supplies the class loader, the dex source paths and the files directory that scan uses.
     */
    private final Context context;

    /**
     * Keyed by getSimpleName, so when two plugin classes in different subpackages share a simple
     * name, only the one found last is kept.
     */
    private final HashMap<String, Class<? extends Plugin>> pluginClasses = new HashMap<String, Class<? extends Plugin>>();
    private final HashMap<String, Class<? extends Module>> moduleClasses = new HashMap<String, Class<? extends Module>>();

    private final Logger log = new Logger(GalnofenDiscovery.class);
    /**
     * The trailing "s" keeps classes of this package, galnofen.android.impl.plugin, out of the
     * plugin scan.
     */
    private final String PLUGINS_BASE_PACKAGENAME = "galnofen.android.impl.plugins";
    private final String MODULES_BASE_PACKAGENAME = "galnofen.android.impl.modules";

    public GalnofenDiscovery(Context aContext)
    {
        context = aContext;
    }

    /**
     * Get discovered module classes
     * 
     * @return The discovered module classes
     */
    public HashMap<String, Class<? extends Module>> getModuleClasses()
    {
        return moduleClasses;
    }

    /**
     * Get discovered plugins
     * 
     * @return The discovered plugin classes
     */
    public HashMap<String, Class<? extends Plugin>> getPluginClasses()
    {
        return pluginClasses;
    }

    /**
     * Scan classes and initialize both module and plugin classes
     */
    public void scan()
    {
        // Each matching entry is loaded through the context's class loader, not from the DexFile
        // that listed it.
        final ClassLoader galnofen_classloader = context.getClassLoader();

        try
        {
            List<String> paths = MultiDexUtils.getSourcePaths(context);
            log.v("Found %d dex files", paths.size());

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // Only debuggable builds also look in files/instant-run/dex, adding each .dex file
            // found there to the path list.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) // support instantly run
            {
                try
                {
                    File instantRunDir = new File(context.getFilesDir(), "instant-run/dex");
                    File[] dexFiles = instantRunDir.listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            return name.endsWith(".dex");
                        }
                    });
                    // listFiles returns null when the folder is missing, so this loop throws and
                    // the catch below logs it and goes on with the other paths.
                    for (File f : dexFiles)
                    {
                        paths.add(f.getAbsoluteFile().toString());
                    }
                }
                catch (Exception e)
                {
                    log.v("instant-run folder not found", e);
                }
            }
            for (String dexFilePath : paths)
            {
                DexFile dex;

                // ".zip" archives go through loadDex, which writes its optimized output to
                // "<path>.tmp". Other paths are opened directly. One that fails to open is
                // skipped, and the scan goes on with the others.
                try
                {
                    if (dexFilePath.endsWith(".zip"))
                    {
                        dex = DexFile.loadDex(dexFilePath, dexFilePath + ".tmp", 0);
                    }
                    else
                    {
                        dex = new DexFile(dexFilePath);
                    }
                }
                catch (IOException e)
                {
                    log.w("Error when scanning plugins %s", e);
                    continue;
                }

                Enumeration<String> dexEntries = dex.entries();

                try
                {
                    while (dexEntries.hasMoreElements())
                    {
                        // A failure for one class, including errors such as NoClassDefFoundError,
                        // is logged and the next entry is tried.
                        try
                        {
                            String className = dexEntries.nextElement();

                            if (className.startsWith(PLUGINS_BASE_PACKAGENAME))
                            {
                                // Only the annotation decides whether a loaded plugin class is
                                // kept, and the generic cast is not checked at runtime.
                                Class<? extends Plugin> pluginClass = (Class<? extends Plugin>) galnofen_classloader.loadClass(className);
                                galnofen.android.impl.plugin.anotations.Plugin annotation = pluginClass.getAnnotation(galnofen.android.impl.plugin.anotations.Plugin.class);
                                if (annotation != null)
                                {
                                    pluginClasses.put(pluginClass.getSimpleName(), pluginClass);
                                }
                            }
                            else if (className.startsWith(MODULES_BASE_PACKAGENAME))
                            {

                                Class<? extends Module> baseclass = Module.class;
                                Class<? extends Module> module = (Class<? extends Module>) galnofen_classloader.loadClass(className);

                                // Classes in the modules package that are not assignable to Module
                                // are loaded but not recorded.
                                if (baseclass.isAssignableFrom(module))
                                {
                                    moduleClasses.put(module.getSimpleName(), module);
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            log.d(e);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Reached only when stepping through the entries fails. The remaining dex
                    // files are then not scanned, and finally still closes this one.
                    throw ExceptionManager.newException(GalnofenException.class, e);
                }
                finally
                {
                    dex.close();
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from this method, such as a failed lookup of source paths or of the
            // package, are only logged, and the maps keep whatever was added before the failure.
            log.w("Error when scanning plugins %s", e);
        }
    }
}
