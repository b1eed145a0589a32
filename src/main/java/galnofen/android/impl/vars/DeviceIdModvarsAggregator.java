/*
 * Declares the "deviceId" aggregate from the "deviceFingerprint" and "advertisingId" modvars,
 * telling the base class not to include a namespace.
 */
package galnofen.android.impl.vars;

public class DeviceIdModvarsAggregator extends ModvarsAggregator {
	private static final String[] MODVARS = { "deviceFingerprint", "advertisingId" };

	@Override
	protected String getName() {
		return "deviceId";
	}

	@Override
	protected boolean shouldIncludeNamespace() {
		return false;
	}

	@Override
	protected String[] getNamesOfModvarsToAggreate() {
		return MODVARS;
	}

}
