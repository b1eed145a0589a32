/*
 * An advertising-id producer fixed to the provider name "google", adding nothing else to its base
 * class.
 */
package galnofen.android.impl.vars;

import galnofen.android.impl.services.DeviceIdentifierConfig;

public class GoogleAdvertisingIDModvarsProducer extends BaseAdvertisingIdModvarsProducer {

	public GoogleAdvertisingIDModvarsProducer(DeviceIdentifierConfig config) {
		super("google", config);
	}

}
