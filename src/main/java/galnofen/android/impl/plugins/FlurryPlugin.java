/*
 * Bridges the app's event, purchase and activity lifecycle callbacks to the FlurryAgent analytics
 * library. On init and on every envars load or update, an enabled plugin requires an "apiKey",
 * builds the agent if no session has started yet, and re-reads the timed-event prefixes. Activity
 * start and stop open and close agent sessions. The onSessionStarted listener callback sets
 * isFlurryReady so that later setup calls skip building. Reported app events are logged,
 * optionally as timed events, and completed purchases are logged as payments when "trackIap" is
 * set.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.CallbackContext;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.impl.OptOutChangeCallback;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BasePlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.LateActivityLifecycleCallback;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

@Plugin(version = "5.9.4", preload = true, ensureExist = "com.flurry.android.FlurryAgent", minimumOSVersion = 10)
@ChildSafe
public class FlurryPlugin extends BasePlugin implements FlurryAgentListener, ReportAppEventCallback, TrackIapCallback, OptOutChangeCallback, ActivityLifecycleCallback, EnvarsLifecycleCallback, LateActivityLifecycleCallback, galnofen.android.impl.plugin.interfaces.Plugin {
	private static final String KEY_IAPTRACKING = "trackIap";
	private static final String KEY_APIKEY = "apiKey";
	private static final String KEY_EXTRAPARAMS = "extraParams";
	private static final String KEY_APPCIRCLE = "appCircle";
	private static final String KEY_REWARDS = "rewards";

	private static final Logger LOGGER = new Logger(FlurryPlugin.class);
	/**
	 * Set only by onSessionStarted; until then, every initFlurry call builds the agent again.
	 */
	private AtomicBoolean isFlurryReady = new AtomicBoolean(false);
	/**
	 * These prefixes come from the envars timedEvents.startPrefix and timedEvents.endPrefix; a
	 * null value disables that kind of timed event.
	 */
	private String startPrefix = null;
	private String endPrefix = null;

	private void initFlurry() {
		if (!isFlurryReady.get()) {
			FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();

			if (this.isDebug()) {
				flurryBuilder.withLogEnabled(true);
				flurryBuilder.withLogLevel(android.util.Log.VERBOSE);
			}

			// Zero, which is also the value when the envar is absent, leaves
			// withContinueSessionMillis uncalled.
			long continueSessionMillis = getEnvars().optLong("continueSessionMillis", 0);
			if (continueSessionMillis != 0) {
				flurryBuilder.withContinueSessionMillis(continueSessionMillis);
			}

			boolean shouldCaptureUncaughtExceptions = getEnvars().optBoolean("shouldCaptureUncaughtExceptions", false);
			flurryBuilder.withCaptureUncaughtExceptions(shouldCaptureUncaughtExceptions);

			// Registering this plugin as the listener is what lets onSessionStarted mark the agent
			// as ready.
			flurryBuilder.withListener(this);

			flurryBuilder.build(getGalnofenContext().getContext(), getEnvars().optString(KEY_APIKEY));
		}
	}

	private void onEnvarsChanged() {
		if (this.isEnabled()) {
			// An enabled plugin with no apiKey fails hard, and the exception propagates out of
			// init and the envars callbacks.
			if (!getEnvars().has(KEY_APIKEY)) {
				throw new RuntimeException("Flurry : Api key not found.");
			}

			initFlurry();

			// Both prefixes are re-read on each change, so removing a prefix from the envars
			// resets it to null.
			startPrefix = JsonHelper.traverse(getEnvars(), "timedEvents", "startPrefix").asString(null);
			endPrefix = JsonHelper.traverse(getEnvars(), "timedEvents", "endPrefix").asString(null);
		}
	}

	@Override
	public void init() {
		// Flurry 12 logs events always; it has no setLogEvents.
		// Loaded while the envars load, so it has missed that onEnvarsLoad: start Flurry now.
		onEnvarsChanged();
		// The install id becomes the agent's user id, and onOptOutChange then applies the current
		// location opt-out.
		FlurryAgent.setUserId(getGalnofenContext().getDeviceIdentifiers().getInstallId().getId());
		onOptOutChange();
	}

	@Override
	public void onEnvarsLoad() {
		onEnvarsChanged();
	}

	@Override
	public void onEnvarsUpdate() {
		onEnvarsLoad();
	}

	@Override
	public void onOptOutChange() {
		// Location is reported only when the reportLocation envar is true and the user has not
		// opted out of location tracking.
		FlurryAgent.setReportLocation(getEnvars().optBoolean("reportLocation",false) && !getGalnofenServices().getOptOut().isOptOutLocationTracking());
	}

	@Override
	public void onPurchaseEventCancel(TrackIapInfo trackIapInfo) {
	}

	@Override
	public void onPurchaseEventComplete(TrackIapInfo trackIapInfo) {
		// Payments are logged only when trackIap is true; the other purchase and restore callbacks
		// do nothing.
		if(getEnvars().optBoolean(KEY_IAPTRACKING,false)){
			FlurryAgent.logPayment(trackIapInfo.getAppStoreProductTitle(), trackIapInfo.getAppStoreSku(), trackIapInfo.getQuantity(), trackIapInfo.getPrice(), trackIapInfo.getCurrency(), trackIapInfo.getTransactionId(), null);
		}
	}

	@Override
	public void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> hashMap) {
	}

	@Override
	public void onPurchaseEventRequest(TrackIapInfo trackIapInfo) {
	}

	@Override
	public void onReportAppEvent(String eventType, Map<String, String> mapping, Activity currentActivity, CallbackContext callback) {
		if (this.isEnabled()) {
			String eventId = eventType;
			boolean isTimedEvent = false;
			boolean isStart = true;

			// The start prefix is tested first, so a name matching both prefixes counts as a
			// start. Example: with startPrefix "begin_", "begin_level" becomes a timed start of
			// "level"; with endPrefix "end_", "end_level" ends "level"; a name matching neither is
			// logged as a plain event.
			if (startPrefix != null && eventId.startsWith(startPrefix)) {
				isTimedEvent = true;
				eventId = eventId.substring(startPrefix.length());
			} else if (endPrefix != null && eventId.startsWith(endPrefix)) {
				isStart = false;
				isTimedEvent = true;
				eventId = eventId.substring(endPrefix.length());
			}

			// A null or empty mapping uses the overloads without parameters. currentActivity and
			// callback are not used.
			if (mapping != null && !mapping.isEmpty()) {
				if (isStart) {
					LOGGER.d("Logging %s event '%s' with args: %s", (isTimedEvent ? "timed" : ""), eventId, mapping.toString());
					FlurryAgent.logEvent(eventId, mapping, isTimedEvent);
				} else {
					LOGGER.d("Ending timed event '%s' with args: %s", eventId, mapping.toString());
					FlurryAgent.endTimedEvent(eventId, mapping);
				}
			} else {
				if (isStart) {
					LOGGER.d("Logging %s event '%s'", isTimedEvent ? "timed" : "", eventId);
					FlurryAgent.logEvent(eventId, isTimedEvent);
				} else {
					LOGGER.d("Ending timed event '%s'", eventId);
					FlurryAgent.endTimedEvent(eventId);
				}
			}
		}
	}

	@Override
	public void onRestoreEventComplete(HashMap<String, String> hashMap) {
	}

	@Override
	public void onRestoreEventFail(HashMap<String, String> hashMap) {
	}

	@Override
	public void onRestoreEventRequest() {
	}

	@Override
	public void onSessionStarted() {
		isFlurryReady.set(true);
		LOGGER.d("Flurry session started.");
	}

	@Override
	public void onStart(Activity startedActivity) {
		// The apiKey is checked here without throwing, so starting an activity with a keyless
		// config does nothing instead of failing.
		if (this.isEnabled() && getEnvars().has(KEY_APIKEY)) {
			initFlurry();
			FlurryAgent.onStartSession(startedActivity);
		}
	}

	@Override
	public void onStop(Activity stoppedActitity) {
		// Sessions are ended whenever the plugin is enabled, even if onStart skipped starting one
		// because the apiKey was missing.
		if(this.isEnabled()){
			FlurryAgent.onEndSession(stoppedActitity);
		}
	}

}
