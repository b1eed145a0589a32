/*
 * Base class for takeovers shown in a web view. It builds a configuration from the plugin's
 * envars, and loadTakeover hands the request, that configuration and the shared services to a
 * WebViewHandler, which does the loading. Subclasses narrow it to one feature and adjust the
 * configuration. When the configuration asks for an API method, a handler is registered that
 * routes each API response or failure to the WebViewApiHandlerCallback on the channel named by the
 * payload's takeoverId. init registers the set-style and dismiss method handlers once, and every
 * instance shares them.
 */
package galnofen.android.impl.plugins;

import galnofen.android.Callback;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.method.handlers.DismissMethodHandler;
import galnofen.android.impl.method.handlers.SetStyleMethodHandler;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugins.webview.WebViewHandler;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration;
import galnofen.android.impl.util.Logger;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

@Plugin(version = "5.9.4")
@ChildSafe
public class WebviewPlugin extends BasePlugin implements galnofen.android.impl.plugin.interfaces.Plugin, TakeoverPlugin {

	private Logger LOGGER = new Logger(WebviewPlugin.class);
	protected static final String BASEURL_KEY = "baseUrl" ;
	/**
	 * These fields are static, so all WebviewPlugin instances and subclasses share one handler of
	 * each kind; the null checks in init keep each handler from being registered twice.
	 */
	private static SetStyleMethodHandler setStyleMethodHandler;
	private static DismissMethodHandler dismissMethodHandler;

	private void registerApiHandler(String apiMethod) {
		BaseApiHandler apiHandler = new BaseApiHandler() {

			@Override
			public String getApiMethod() {
				return apiMethod;
			}

			@Override
			public void handleResponse(Api api, ApiPayload payload) {
				// The takeoverId API parameter selects the callback channel, so the answer goes to
				// the callback registered for that takeover.
				String takeoverId = payload.getApiParams().getParamAsString("takeoverId");
				WebviewPlugin.this.getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, WebviewPlugin.this.getCallbackCenter().getChannel(takeoverId)).onApiResponse(api,payload);
			}

			@Override
			public void handleFailure(Api api, ApiPayload payload) {
				String takeoverId = payload.getApiParams().getParamAsString("takeoverId");
				WebviewPlugin.this.getCallbackCenter().getCallback(WebViewApiHandlerCallback.class, WebviewPlugin.this.getCallbackCenter().getChannel(takeoverId)).onApiFailed(api,payload);
			}
		};
		// A new handler is registered on each loadTakeover call that uses an API method.
		getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
	}
	
	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		int available = getGalnofenContext().isOnline() && this.isEnabled() ? 1 : 0;
		// The second flag is false here, while the takeover subclasses pass true.
		return new TakeoverAvailability(available, false);
	}

	/**
	 * The configuration is fed by envars alone, with getInterpolation supplying URL string
	 * interpolation. Subclasses call this method and then change the style and invocation
	 * settings.
	 */
	public GalnofenWebViewConfiguration getGalnofenWebviewConfiguration() {
		GalnofenWebViewConfiguration conf = new GalnofenWebViewConfiguration(
				getEnvars());
		conf.setUrlStringInterpolation(getInterpolation());
		return conf;
	}

	@Override
	public void init() {
		
		if(setStyleMethodHandler==null){
			setStyleMethodHandler = new SetStyleMethodHandler(getGalnofenServices());
			getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(setStyleMethodHandler);
		}
		if(dismissMethodHandler==null){
			dismissMethodHandler = new DismissMethodHandler(getGalnofenServices());
			getGalnofenServices().getMethodHandlerRegistry().registerMethodHandler(dismissMethodHandler);
		}

	}
 
	@Override
	public boolean isAvailable(TakeoverRequest request) {
		// Only connectivity is checked here, not isEnabled, unlike getAvailability.
		return getGalnofenContext().isOnline();
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
		GalnofenWebViewConfiguration conf = getGalnofenWebviewConfiguration();
		// Without a method nothing can be loaded, so the call fails with IllegalArgumentException
		// before reaching WebViewHandler.
		if (conf.getMethod() == null) {
			throw new IllegalArgumentException("method can not be null");
		}

		if (conf.shouldUseApiMethod()) {
			registerApiHandler(conf.getMethod());
		}
		new WebViewHandler(request, conf, getCallbackCenter(), 
				getGalnofenServices().getApiManager(),
				getGalnofenServices().getMethodHandlerRegistry(),
				getGalnofenServices().getDownloadManager()).load();
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		return request;
	}
	
	public static interface WebViewApiHandlerCallback extends Callback {
		void onApiResponse(Api api, ApiPayload payload);
		void onApiFailed(Api api, ApiPayload payload);
	}

}
