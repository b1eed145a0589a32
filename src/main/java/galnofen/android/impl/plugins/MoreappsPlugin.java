/*
 * Shows the "moreapps" takeover as a scrollable web view screen built on WebviewPlugin, with
 * default envars setting "method" to getMoreApps. setDefaultValues assigns that feature when a
 * request has none. isAvailable and loadTakeover pass only that feature to the parent and fail
 * every other one through the request callback.
 */
package galnofen.android.impl.plugins;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.TakeoverFeatureNotSupportedException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "5.9.4",preload = true)
@ChildSafe
public class MoreappsPlugin extends WebviewPlugin implements ActivityLifecycleCallback, galnofen.android.impl.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		// 1 when online and enabled, otherwise 0, with the same true flag as the other takeover
		// plugins.
		int available = getGalnofenContext().isOnline() && this.isEnabled() ? 1 : 0;
		return new TakeoverAvailability(available, true);
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject().put("method", "getMoreApps");
	}
	
	@Override
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		GalnofenWebViewConfiguration conf = super.getGalnofenWebviewConfiguration();
		conf.getGalnofenViewStyle().setScrollable(true);
		conf.setUseMethodInvocation(true);
		return conf;
	}

	/**
	 * This empty override means that, unlike WebviewPlugin.init, this plugin does not register the
	 * shared set-style and dismiss method handlers. Those handlers exist only if another
	 * WebviewPlugin instance has run the parent init.
	 */
	@Override
	public void init() {
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		if (request.getFeature().equals("moreapps")) {
			return super.isAvailable(request);
		}
		return false;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		if (request.getFeature().equals("moreapps")) {
			super.loadTakeover(request);
		}else{
			// Features other than "moreapps" get a TakeoverFeatureNotSupportedException, which is
			// recorded on the event before the failure callback fires.
			TakeoverException ex = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,request.getFeature());
			request.getTakeoverEvent().addException(ex);
			request.getCallback().onFailTakeover(request.getTakeoverEvent(), ex);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("moreapps");
		}
		return request;
	}
}
