/*
 * Shows the "featured" takeover as a web view screen on top of WebviewPlugin. Requests without a
 * feature default to "featured". isAvailable and loadTakeover hand only that feature to the parent
 * and turn every other feature away. Unlike the sibling takeover plugins, it turns scrolling off,
 * and its default envars set "method" to getFeatured.
 */
package galnofen.android.impl.plugins;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.anotations.Plugin;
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
public class FeaturedPlugin extends WebviewPlugin implements galnofen.android.impl.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		// Online and enabled gives 1, otherwise 0. The true flag here differs from the false that
		// WebviewPlugin passes itself.
		int available = getGalnofenContext().isOnline() && this.isEnabled() ? 1 : 0;
		return new TakeoverAvailability(available, true);
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject().put("method", "getFeatured");
	}
	
	@Override
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		GalnofenWebViewConfiguration conf = super.getGalnofenWebviewConfiguration();
		// Scrolling is switched off. Otherwise the parent's configuration, built from envars and
		// interpolation, is kept and method invocation is enabled.
		conf.getGalnofenViewStyle().setScrollable(false);
		conf.setUseMethodInvocation(true);
		return conf;
	}

    @Override
	public boolean isAvailable(TakeoverRequest request) {
		if (request.getFeature().equals("featured")) {
			return super.isAvailable(request);
		}
		return false;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		if (request.getFeature().equals("featured")) {
			super.loadTakeover(request);
		}else{
			// For a feature such as "moreapps", nothing loads. The failure is added to the event,
			// and the callback's onFailTakeover is called instead of throwing.
			TakeoverException ex = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,request.getFeature());
			request.getTakeoverEvent().addException(ex);
			request.getCallback().onFailTakeover(request.getTakeoverEvent(), ex);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("featured");
		}
		return request;
	}
}
