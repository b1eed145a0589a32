/*
 * Produces the "advertisingId" modvars from an id and a tracking flag set through the setters.
 * produce reads them when it is called and emits them only if the DeviceIdentifierConfig allows
 * advertising ids; otherwise it returns an empty object.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.services.DeviceIdentifierConfig;

import org.json.JSONObject;

public abstract class BaseAdvertisingIdModvarsProducer extends ModvarsProducer {
	private String advertisingId;
	private String advertisingIdProvider;
	private Boolean limitedAdTrackingEnabled = false;

	private DeviceIdentifierConfig deviceIdentifierConfig;

	public BaseAdvertisingIdModvarsProducer(String advertisingIdProvider, DeviceIdentifierConfig config) {
		this.advertisingIdProvider = advertisingIdProvider;
		this.deviceIdentifierConfig = config;
	}

	@Override
	protected String getName() {
		return "advertisingId";
	}

	@Override
	protected JSONObject produce() throws Exception {
		final JSONObject tmp = new JSONObject();
		if (this.deviceIdentifierConfig.shouldEnableAdvertisingId()) {
			// Android's JSONObject.put stores nothing for a null value, so advId is absent until
			// setAdvertisingId supplies one.
			tmp.put("advId", advertisingId);
			tmp.put("advIdProvider", advertisingIdProvider);
			// advIdTrack is the inverse of the limited-tracking flag, so it stays true until
			// setLimitedAdTrackingEnabled(true) is called.
			tmp.put("advIdTrack", !limitedAdTrackingEnabled);
		}
		return tmp;
	}

	/**
	 * Sets Advertisting Id.
	 * 
	 * @param advertisingId
	 */
	public void setAdvertisingId(final String advertisingId) {
		this.advertisingId = advertisingId;
	}

	/**
	 * Sets whether limited ad tracking is enabled.
	 * 
	 * @param limitedAdTrackingEnabled
	 */
	public void setLimitedAdTrackingEnabled(final Boolean limitedAdTrackingEnabled) {
		this.limitedAdTrackingEnabled = limitedAdTrackingEnabled;
	}
}
