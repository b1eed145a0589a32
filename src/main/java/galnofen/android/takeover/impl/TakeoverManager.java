package galnofen.android.takeover.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.storage.CommandStorage;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the takeovers the server names: each goes to the first takeover plugin available for its
 * feature, and every TakeoverCallback (default and system channels) follows it from its start to
 * its end, which comes after its failure or its dismissal.
 */
public class TakeoverManager {
    private final GalnofenServices services;
    private final CommandStorage commands = new CommandStorage();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TakeoverManager(GalnofenServices services) {
        this.services = services;
    }

    /**
     * Keeps the server's command {"feature", "cargo"} in the command storage, its key in its cargo,
     * and runs it on the main thread; from any thread.
     */
    public void request(JSONObject command) throws JSONException {
        TakeoverEvent event = new TakeoverEvent(UUID.randomUUID().toString(), command.optString("feature", null));
        TakeoverRequest request = new TakeoverRequest(event, newCallback());
        final JSONObject cargo = command.has("cargo") ? command.getJSONObject("cargo") : new JSONObject();
        request.setCargo(cargo.put("cmd", commands.storeCommand(request).getId()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request(commands.getCommandByCargo(TakeoverRequest.class, cargo));
            }
        });
    }

    /**
     * Hands the request to the first takeover plugin that, once it has set its defaults, is
     * available for it; with none, the request fails.
     */
    public void request(TakeoverRequest request) {
        request.getCallback().onStartTakeoverRequest(request.getTakeoverEvent());
        TakeoverException failure;
        try {
            for (TakeoverPlugin plugin : services.getPluginManager().<TakeoverPlugin>getPlugins(TakeoverPlugin.class)) {
                plugin.setDefaultValues(request);
                if (plugin.isAvailable(request) && plugin.getAvailability(request).getAvailable() > 0) {
                    plugin.loadTakeover(request);
                    return;
                }
            }
            failure = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,
                    "No takeover plugin available for " + request.getFeature());
        } catch (GalnofenException | RuntimeException e) {
            failure = ExceptionManager.wrapException(TakeoverException.class, String.valueOf(e), e);
        }
        request.getTakeoverEvent().addException(failure);
        request.getCallback().onFailTakeover(request.getTakeoverEvent(), failure);
    }

    /**
     * Tells the callbacks registered at the time of each call.
     */
    private TakeoverCallback newCallback() {
        return new TakeoverCallback() {
            private TakeoverCallback all() {
                return services.getCallbackCenter().getCallbackOnSystemAndDefaultChannel(TakeoverCallback.class);
            }

            @Override
            public void onStartTakeoverRequest(TakeoverEvent event) {
                all().onStartTakeoverRequest(event);
            }

            @Override
            public void onLoadTakeover(TakeoverEvent event, TakeoverResponse response) {
                all().onLoadTakeover(event, response);
            }

            @Override
            public void onFailTakeover(TakeoverEvent event, GalnofenException error) {
                all().onFailTakeover(event, error);
                onEndTakeoverRequest(event);
            }

            @Override
            public void onDismissTakeover(TakeoverEvent event) {
                all().onDismissTakeover(event);
                onEndTakeoverRequest(event);
            }

            @Override
            public void onEndTakeoverRequest(TakeoverEvent event) {
                all().onEndTakeoverRequest(event);
            }
        };
    }
}
