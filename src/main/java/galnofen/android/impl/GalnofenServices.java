/*
 * Creates the SDK's process-wide service objects, holds them and starts them. start builds one
 * GalnofenServices from the application context. Its constructor wires the store, envars, modvars
 * producers, identifiers, opt-out, API manager and download manager around one shared
 * CallbackCenter, and begins fetching the advertising id on a background thread. init then scans
 * for plugins, registers the handlers for the init, initPhase2 and app-event API methods, starts
 * reporting network status on the system channel, and queues the init request. Other code reaches
 * everything through getInstance and the getters; an object is never replaced once it has been
 * built.
 */
package galnofen.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import galnofen.android.GalnofenException;
import galnofen.android.impl.api.ApiHandlerRegistry;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.downloadmanager.DownloadManager;
import galnofen.android.impl.handlers.AppEventApiHandler;
import galnofen.android.impl.handlers.InitApiHandler;
import galnofen.android.impl.handlers.InitPhase2ApiHandler;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.impl.optout.OptOut;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.PluginDiscovery;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.services.AppTracker;
import galnofen.android.impl.services.DeviceIdentifierConfig;
import galnofen.android.impl.services.Envars;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.DeviceIdModvarsAggregator;
import galnofen.android.impl.vars.DeviceModvarsProducer;
import galnofen.android.impl.vars.GoogleAdvertisingIDModvarsProducer;
import galnofen.android.impl.vars.ModvarsManager;
import galnofen.android.takeover.impl.TakeoverManager;

/**
 * The SDK's services. The first start creates them for the app; later starts reuse them.
 */
public class GalnofenServices {
    private static final Logger LOGGER = new Logger(GalnofenServices.class);

    /**
     * The single instance for the process; it is set before init runs, so code called from init on
     * the same thread can already use getInstance.
     */
    private static GalnofenServices instance;

    private final GalnofenContext context;
    private final CallbackCenter callbackCenter = new CallbackCenter();
    private final Store store;
    private final Envars envars;
    private final ModvarsManager modvarsManager = new ModvarsManager();
    private final DeviceIdentifiers deviceIdentifiers;
    private final ActivityLifecycleHandler activityLifecycleHandler;
    private final AppTracker appTracker;
    private final OptOut optOut;
    private final ApiHandlerRegistry apiHandlerRegistry = new ApiHandlerRegistry();
    private final ApiManager apiManager;
    private final DownloadManager downloadManager;
    private final MethodHandlerRegistry methodHandlerRegistry = new MethodHandlerRegistry();
    /**
     * The plugin and module classes found in the app's dex files.
     */
    private GalnofenDiscovery discovery;
    private PluginManager pluginManager;

    /**
     * Starts the SDK for the app the context belongs to, once.
     */
    public static synchronized GalnofenServices start(Context context) {
        // Both start and getInstance lock on the class, so another thread calling either one while
        // the first start is still initialising waits until init has returned.
        if (instance == null) {
            // Keeps the application context rather than the one passed in, which may belong to a
            // single Activity.
            GalnofenContext galnofenContext = new GalnofenContext(context.getApplicationContext());
            instance = new GalnofenServices(galnofenContext);
            instance.init();
        }
        return instance;
    }

    /**
     * The running SDK.
     *
     * @throws IllegalStateException before the first LifecycleHooks.onCreate
     */
    public static synchronized GalnofenServices getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Galnofen is not started: LifecycleHooks.onCreate starts it");
        }
        return instance;
    }

    public GalnofenServices(GalnofenContext context) {
        this.context = context;
        // Linked before anything else is built, so any service created below that calls back into
        // the GalnofenContext finds it connected.
        context.setServices(this);
        store = new Store(context);
        envars = new Envars(context, callbackCenter);
        // The envars set the log level from now on.
        callbackCenter.addCallbackToSystemChannel(new Logger(Envars.class).new LogLevelChangeHandler(envars));

        // The same producer object is registered with the ModvarsManager below and filled in later
        // by the advertising-id thread.
        final GoogleAdvertisingIDModvarsProducer advertisingId =
                new GoogleAdvertisingIDModvarsProducer(new DeviceIdentifierConfig(envars));
        // The producers are registered before DeviceIdentifiers is created with this
        // ModvarsManager.
        modvarsManager.register(new DeviceModvarsProducer(context));
        modvarsManager.register(advertisingId);
        modvarsManager.register(new DeviceIdModvarsAggregator());
        deviceIdentifiers = new DeviceIdentifiers(store, context, modvarsManager);
        activityLifecycleHandler = new ActivityLifecycleHandler(this, context);
        appTracker = new AppTracker(store, context);
        optOut = new OptOut(envars, callbackCenter);
        // The same OptOut object is both returned by getOptOut and registered as a system-channel
        // callback, like the log-level handler above.
        callbackCenter.addCallbackToSystemChannel(optOut);
        apiManager = new ApiManager(context, envars, apiHandlerRegistry);
        downloadManager = new DownloadManager(context, store, callbackCenter);

        // Google's advertising id comes from Play services, which must not be asked on the main
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(
                            GalnofenServices.this.context.getContext());
                    // Results land on the producer already registered with the ModvarsManager, so
                    // anything read before this point does not include them.
                    advertisingId.setAdvertisingId(info.getId());
                    advertisingId.setLimitedAdTrackingEnabled(info.isLimitAdTrackingEnabled());
                } catch (Throwable e) {
                    // Catching Throwable means any failure, including Play services being absent,
                    // is only logged as a warning and leaves the producer as it was.
                    LOGGER.w("Advertising id not available: %s", e);
                }
            }
        }, "galnofen-advertising-id");
        // As a daemon, the lookup thread does not keep the process's JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Scans the SDK's plugins and sends the init; its answer sets the routes and runs initPhase2,
     * whose envars load has the PluginManager discover and preload the plugins.
     */
    private void init() {
        discovery = new GalnofenDiscovery(context.getContext());
        discovery.scan();
        try {
            // If building the plugin discovery or manager throws GalnofenException, the error is
            // logged, no PluginManager is registered, and getPluginManager returns null from then
            // on.
            PluginDiscovery pluginDiscovery = new PluginDiscovery(context, envars, discovery);
            pluginManager = new PluginManager(context, this, pluginDiscovery, new ModuleManager());
            callbackCenter.addCallbackToSystemChannel(pluginManager);
        } catch (GalnofenException e) {
            LOGGER.e(e);
        }
        // Handlers must be registered before execute("init") below, which looks up the handler by
        // method name and throws ApiException when there is none.
        apiHandlerRegistry.registerApiHandler(new InitApiHandler(discovery, context, this));
        apiHandlerRegistry.registerApiHandler(new InitPhase2ApiHandler(this));
        apiHandlerRegistry.registerApiHandler(new AppEventApiHandler(new TakeoverManager(this)));
        watchNetworkStatus();
        try {
            // This only queues the request, so it returns before the server answers; an
            // ApiException here means no init handler was registered.
            apiManager.execute("init", null);
        } catch (ApiException e) {
            LOGGER.e(e);
        }
    }

    /**
     * Tells the system channel whether the device is online now, and again on every change.
     */
    private void watchNetworkStatus() {
        // The receiver is registered on the application context and kept for the life of the
        // process; each connectivity broadcast triggers a fresh isOnline check instead of reading
        // the intent.
        context.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                tellNetworkStatus();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Reports the current state once right away, because the receiver on its own reports only
        // when a broadcast arrives.
        tellNetworkStatus();
    }

    private void tellNetworkStatus() {
        // The status is read again from GalnofenContext.isOnline on every call and delivered
        // through the CallbackCenter's UpdateNetworkStatusCallback for the system channel.
        callbackCenter.getCallback(UpdateNetworkStatusCallback.class,
                callbackCenter.getChannelManager().getSystemChannel())
                .onUpdateNetworkStatus(new NetworkStatus(context.isOnline()));
    }

    public ActivityLifecycleHandler getActivityLifecycleHandler() {
        return activityLifecycleHandler;
    }

    public GalnofenContext getGalnofenContext() {
        return context;
    }

    public CallbackCenter getCallbackCenter() {
        return callbackCenter;
    }

    public Store getStore() {
        return store;
    }

    public Envars getEnvars() {
        return envars;
    }

    public ModvarsManager getModvarsManager() {
        return modvarsManager;
    }

    public DeviceIdentifiers getDeviceIdentifiers() {
        return deviceIdentifiers;
    }

    public AppTracker getAppTracker() {
        return appTracker;
    }

    public OptOut getOptOut() {
        return optOut;
    }

    public ApiHandlerRegistry getApiHandlerRegistry() {
        return apiHandlerRegistry;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public MethodHandlerRegistry getMethodHandlerRegistry() {
        return methodHandlerRegistry;
    }
}
