/*
 * Shows the "userfeedback" takeover as a web view screen built on WebviewPlugin. setDefaultValues
 * fills in that feature when a request has none. isAvailable and loadTakeover pass only that
 * feature on to the parent, and any other feature is refused or reported back as a failure. The
 * web view scrolls and uses method invocation, and the default envars set "method" to
 * getUserFeedbackPage.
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
public class CustomersupportPlugin extends WebviewPlugin implements galnofen.android.impl.plugin.interfaces.Plugin, SystemPlugin, TakeoverPlugin {

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		// Availability is 1 only when the device is online and the plugin is enabled, otherwise 0.
		int available = getGalnofenContext().isOnline() && this.isEnabled() ? 1 : 0;
		return new TakeoverAvailability(available, true);
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		return new JSONObject().put("method", "getUserFeedbackPage");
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
		// getFeature() must be non-null here because equals is called on it; setDefaultValues
		// supplies the feature when it is missing.
		if (request.getFeature().equals("userfeedback")) {
			return super.isAvailable(request);
		}
		return false;
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		if (request.getFeature().equals("userfeedback")) {
			super.loadTakeover(request);
		}else{
			// An unsupported feature does not throw. The exception is recorded on the takeover
			// event and then passed to the request's failure callback.
			TakeoverException ex = ExceptionManager.newException(TakeoverFeatureNotSupportedException.class,request.getFeature());
			request.getTakeoverEvent().addException(ex);
			request.getCallback().onFailTakeover(request.getTakeoverEvent(), ex);
		}
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("userfeedback");
		}
		return request;
	}
}
