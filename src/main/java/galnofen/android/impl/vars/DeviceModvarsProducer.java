/*
 * Builds the "device" modvars once, in the constructor. The data comes from GalnofenContext device
 * properties, optional build data and the contents of /proc/meminfo and /proc/cpuinfo. produce
 * then returns that same object on every call.
 */
package galnofen.android.impl.vars;

import android.util.Base64;

import f.Base64Encoder;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.util.DeviceInfo;
import galnofen.android.impl.util.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModvarsProducer extends ModvarsProducer {

	private final JSONObject device = new JSONObject();

	public DeviceModvarsProducer(final GalnofenContext context) {
		JSONObject bundleEnvars = null;
		try {
			bundleEnvars = new JSONObject(context.getBundleEnvars());
		} catch (JSONException e) {
			// Bundle envars that fail to parse leave bundleEnvars null, and the only effect is
			// that the build block is skipped.
			LOGGER.d(e);
			bundleEnvars = null;
		}

		try {
			device.put("manuf", context.getDeviceManufacturer());
			device.put("model", context.getDeviceModel());
			device.put("product", context.getProduct());
			device.put("osName", context.getOSCodename());
			device.put("osVer", context.getOSRelease());
			device.put("screenSize", context.getDeviceScreenSize());

			// Build data is added only when galnofen.sendDeviceBuildData is true.
			if (bundleEnvars != null && JsonHelper.traverse(bundleEnvars, "galnofen", "sendDeviceBuildData").asBoolean()) {
				device.put("build", new JSONObject() {
					{
						put("id", context.getBuildId());
						byte[] fingerprint;
						try {
							// URL-safe, unwrapped Base64 keeps the fingerprint on one line without
							// '+' or '/'.
							fingerprint = Base64.encode(context.getFingerprint().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
						} catch (NoClassDefFoundError e) {
							// android.util.Base64 is unavailable, use the bundled encoder
							fingerprint = Base64Encoder.encode(context.getFingerprint().getBytes(), false);
						}
						put("fingerprint", new String(fingerprint));
						// A null serial number leaves the key out instead of storing null.
						if (context.getSerialNo() != null)
							put("serialNo", context.getSerialNo());
					}
				});
			}

			try {
				String meminfo = DeviceInfo.getDeviceInfoFromFile("/proc/meminfo");
				// putOpt ignores a null value, so a null file result leaves its key out. Each file
				// has its own catch so that one failure does not lose the other.
				this.device.putOpt("meminfo", meminfo);
			} catch (JSONException e) {
				LOGGER.d(e);
			}
			try {
				String cpuinfo = DeviceInfo.getDeviceInfoFromFile("/proc/cpuinfo");
				this.device.putOpt("cpuinfo", cpuinfo);
			} catch (JSONException e) {
				LOGGER.d(e);
			}
		} catch (JSONException e) {
			// A JSONException from the earlier puts skips everything after it, keeping the keys
			// that were already stored.
			LOGGER.e(e);
		}
	}

	@Override
	protected String getName() {
		return "device";
	}

	@Override
	protected JSONObject produce() throws Exception {
		// Returns the same mutable instance every time, not a copy.
		return device;
	}

}
