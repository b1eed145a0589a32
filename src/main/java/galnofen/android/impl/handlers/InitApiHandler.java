/*
 * Builds the parameters of the "init" API call once, in the constructor, and sends that same
 * object on every request, whatever params createRequest receives. They list each discovered
 * plugin with its annotated version, install or upgrade times when the app tracker calls for them,
 * the opt-out state, and the device JSON under header.device. handleResponse acknowledges the new
 * install when the server echoes the same newInstall timestamp, replaces the API routing from
 * apiUrls or apiRoutes, starts request throttling and then runs "initPhase2". Retries are kept as
 * Init requests with one attempt left.
 */
package galnofen.android.impl.handlers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.plugin.GalnofenDiscovery;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.services.AppTracker;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitApiHandler extends BaseApiHandler implements ApiHandler {
    private final Logger log = Logger.getLogger(InitApiHandler.class);

    private final GalnofenContext context;
    private final PackageInfo packageInfo;
    private final GalnofenServices services;
    /**
     * Values are read once, at construction; later tracker or opt-out changes are not re-read for
     * later init calls.
     */
    private final JSONObject defaultParams;

    public InitApiHandler(GalnofenDiscovery galnofenDiscovery, GalnofenContext context,
                          GalnofenServices services) {
        this.context = context;
        // Activity info is requested, but only the install and update times are read from it.
        this.packageInfo = context.getPackageInfo(PackageManager.GET_ACTIVITIES);
        this.services = services;
        JSONObject params = new JSONObject();
        JSONArray plugins = new JSONArray();
        // A plugin without a @Plugin annotation makes annotation.version() throw, so that plugin
        // is logged and left out of the list.
        List<String> pluginNames = new ArrayList<String>(
                galnofenDiscovery.getPluginClasses().keySet());
        for (String pluginName : pluginNames) {
            try {
                Class<?> pluginClass = galnofenDiscovery.getPluginClasses().get(pluginName);
                Plugin annotation = pluginClass.getAnnotation(Plugin.class);
                plugins.put(new JSONObject().put("pluginName", pluginName).put("pluginVersion", annotation.version()));
            } catch (Exception e) {
                Logger.getLogger(this.getClass()).e(e);
            }
        }

        try {
            params.put("plugins", plugins);
        } catch (JSONException e) {
            log.e(e);
        }

        AppTracker appTracker = services.getAppTracker();
        // Install times are sent only while the server has not acknowledged the install;
        // handleResponse sets that acknowledgement.
        if (!appTracker.isNewInstallAck()) {
            try {
                params.put("firstInstallTime", packageInfo.firstInstallTime);
                params.put("newInstall", context.getNewInstallTs());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (appTracker.isAppUpgrade()) {
            try {
                params.put("lastUpdateTime", packageInfo.lastUpdateTime);
                params.put("upgradeInstall", appTracker.getAppVersionHistory());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (services.getOptOut() != null) {
            try {
                params.put("optOut", services.getOptOut().toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject header = null;
            if(params.has("header")) {
                header = params.getJSONObject("header");
            }
            if(header == null) {
                header = new JSONObject();
            }
            // The device description always goes under header.device; a header object is created
            // when params has none.
            header.put("device", context.getDeviceJson());
            params.put("header", header);
        }catch(JSONException e) {
            logger.d(e);
        }
        this.defaultParams = params;

    }

    @Override
    public ApiRequest createRequest(
            JSONObject params) {
        // The params given are ignored; every init request carries defaultParams.
        return super.createRequest(defaultParams);
    }

    @Override
    public boolean isSameCall(JSONObject newRequest,
                              JSONObject originalRequest) {
        // Any two init requests count as the same call.
        return true;
    }

    @Override
    public String getApiMethod() {
        return "init";
    }

    @Override
    public ApiRequest.ApiRequestType getApiRequestType() {
        return ApiRequest.ApiRequestType.Init;
    }

    @Override
    public void handleResponse(Api api, ApiPayload payload) {
        AppTracker appTracker = services.getAppTracker();
        if (!appTracker.isNewInstallAck()) {
            long svrNewInstallTs = payload.getApiParams()
                    .getParamTraverse("newInstall")
                    .asLong(0);
            // asLong(0) turns a missing value into 0, which never acknowledges the install; a
            // non-zero echo equal to the local newInstall timestamp does.
            if (svrNewInstallTs != 0
                    && svrNewInstallTs == context.getNewInstallTs()) {
                appTracker.setNewInstallAck(true);
            }
        }

        JSONObject apiUrls = payload.getApiParams().getParamTraverse("apiUrls").asJSONObject(null);
        JSONObject apiRoutes = payload.getApiParams().getParamTraverse("apiRoutes").asJSONObject(null);
        // apiUrls wins when it has the key "_": each key becomes a route holding its URL list, so
        // {"_":["u1"],"x":["u2"]} becomes {"apis":{"_":{"urls":["u1"]},"x":{"urls":["u2"]}}}.
        // Otherwise, a non-empty apiRoutes is passed on as it is.
        if(apiUrls != null && apiUrls.length() > 0 && apiUrls.has("_")) {
            JSONObject newApiRoutes = new JSONObject();
            Iterator<String> i = apiUrls.keys();

            while (i.hasNext()) {
                try {
                    String key = i.next();
                    JSONObject value = new JSONObject();
                    // optJSONArray gives null for a value that is not an array, and an org.json
                    // put with null stores no "urls" key.
                    value.put("urls", apiUrls.optJSONArray(key));
                    newApiRoutes.put(key, value);
                } catch (Exception e) {
                    logger.d("set api urls failed: %s", e);
                }
            }

            try {
                JSONObject routeConfig = new JSONObject().put("apis", newApiRoutes);
                // default url and routes
                services.getApiManager().updateApiRouteConfig(routeConfig);
            } catch (JSONException e) {
                logger.d("set api urls failed: %s", e);
            }

        } else if (apiRoutes != null && apiRoutes.length() > 0) {
            services.getApiManager().updateApiRouteConfig(apiRoutes);
        }

        // Throttling and the second phase start whether or not the routes changed; a failure to
        // run initPhase2 is only logged.
        services.getApiManager().startApiRequestThrottle();

        try {
            services.getApiManager().execute("initPhase2", null);
        } catch (ApiException e) {
            log.e(e);
        }
    }

    @Override
    public void handleFailure(Api api, ApiPayload payload) {

    }

    @Override
    public ApiRequest handleRetry(ApiPayload payload) {
        ApiRequest apiRequest = super.handleRetry(payload);
        apiRequest.setType(ApiRequest.ApiRequestType.Init);
        payload.getRetry().setAttemptsRemaining(1);
        apiRequest.setApiPayload(payload);
        return apiRequest;
    }

}
