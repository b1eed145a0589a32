/*
 * Shows the "offerwall" takeover as a scrollable web view screen on top of WebviewPlugin,
 * defaulting the "method" envar to getOfferwall. A request with no feature is given "offerwall".
 * Only that feature reaches the parent's isAvailable and loadTakeover, and any other is turned
 * away.
 */
package galnofen.android.impl.plugins;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "5.9.4",preload = true)
@ChildSafe
public class OfferwallPlugin extends WebviewPlugin implements galnofen.android.impl.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		// Online and enabled yields 1, otherwise 0.
		int available = getGalnofenContext().isOnline() && this.isEnabled() ? 1 : 0;
		return new TakeoverAvailability(available, true);
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject().put("method", "getOfferwall");
	}
	
	@Override
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		GalnofenWebViewConfiguration conf = super.getGalnofenWebviewConfiguration();
		conf.getGalnofenViewStyle().setScrollable(true);
		conf.setUseMethodInvocation(true);
		return conf;
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		// Calling equals on getFeature() needs a non-null feature, which setDefaultValues provides
		// when it is absent.
		if (request.getFeature().equals("offerwall")) {
			return super.isAvailable(request);
		}
		return false;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		if (request.getFeature().equals("offerwall")) {
			super.loadTakeover(request);
		}else{
			// Here an unsupported feature is reported with a plain TakeoverException built from
			// the requested feature name. It is added to the event and then given to
			// onFailTakeover.
			TakeoverException ex = ExceptionManager.newException(TakeoverException.class,request.getFeature());
			request.getTakeoverEvent().addException(ex);
			request.getCallback().onFailTakeover(request.getTakeoverEvent(), ex);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("offerwall");
		}
		return request;
	}
}
