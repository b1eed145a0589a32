/*
 * Wraps the application Context and answers questions about the app and the device: package info,
 * connectivity, build properties, screen size and the bundled envars resource. It also answers
 * questions that depend on the shared GalnofenServices: age rating, install timestamp, device
 * identifiers and the device JSON. The services reference is not passed to the constructor but
 * arrives later through setServices, and every method that reads the store, envars, modvars or
 * device identifiers needs it to be set first. GalnofenServices sets it at the very start of its
 * constructor.
 */
package galnofen.android.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.IOException;

import galnofen.android.AgeRating;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.Stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK knows of the app and the device it runs on.
 */
public class GalnofenContext {
    private static final Logger LOGGER = new Logger(GalnofenContext.class);
    /**
     * The raw resource holding the bundle envars the app ships.
     */
    private static final String BUNDLE_ENVARS_RESOURCE = "galnofen_envars";
    private static final String NEW_INSTALL_TS_KEY = "newInstallTs";

    private final Context context;
    private GalnofenServices services;

    public GalnofenContext(Context context) {
        this.context = context;
    }

    /**
     * Package-private, so only code in this package can link the services; until that happens
     * services is null.
     */
    void setServices(GalnofenServices services) {
        this.services = services;
    }

    public Context getContext() {
        return context;
    }

    public DeviceIdentifiers getDeviceIdentifiers() {
        return services.getDeviceIdentifiers();
    }

    /**
     * The audience the envars name (galnofen.ageRating "Child"); Adult otherwise.
     */
    public AgeRating getCurrentAgeRating() {
        // Reads envars galnofen.ageRating as a string, with "" when the path is missing; only an
        // exact, case-sensitive "Child" gives Child, so "child" or a missing value both give
        // Adult.
        String rating = JsonHelper.traverse(services.getEnvars().getEnvars(), "galnofen", "ageRating").asString("");
        return AgeRating.Child.name().equals(rating) ? AgeRating.Child : AgeRating.Adult;
    }

    public PackageInfo getPackageInfo(int flags) {
        try {
            // Looks up the app's own package, so the checked NameNotFoundException is rethrown as
            // an unchecked IllegalStateException instead of being declared.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the SDK first ran in this install, kept from then on.
     */
    public long getNewInstallTs() {
        String ts = services.getStore().get(NEW_INSTALL_TS_KEY, this);
        // The first call in an install finds no stored value and saves the current time in
        // milliseconds, so later calls, even after restarts, return that same value for as long as
        // the store keeps it.
        if (ts == null) {
            ts = String.valueOf(System.currentTimeMillis());
            services.getStore().save(NEW_INSTALL_TS_KEY, ts, this);
        }
        return Long.parseLong(ts);
    }

    public String getBundleEnvars() {
        // getIdentifier returns 0 when the app ships no raw resource by that name, and then the
        // text "{}" is returned.
        int id = context.getResources().getIdentifier(BUNDLE_ENVARS_RESOURCE, "raw", context.getPackageName());
        if (id == 0) {
            return "{}";
        }
        try {
            return Stream.readText(context.getResources().openRawResource(id));
        } catch (IOException e) {
            LOGGER.e("Cannot read the bundle envars", e);
            return "{}";
        }
    }

    /**
     * The device as the server sees it: the "device" modvars and the install id.
     */
    public JSONObject getDeviceJson() {
        JSONObject device = services.getModvarsManager().get("device").getValues();
        try {
            // Copies the modvars values by reparsing their text, so adding installId changes only
            // the copy; if copying fails, the values come back without installId.
            device = new JSONObject(device.toString())
                    .put("installId", getDeviceIdentifiers().getInstallId().getId());
        } catch (JSONException e) {
            LOGGER.e(e);
        }
        return device;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and no active network count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getOSCodename() {
        return Build.VERSION.CODENAME;
    }

    public String getOSRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Gives the display size in pixels as width x height, for example "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNo() {
        // Maps the platform's Build.UNKNOWN marker to null, so callers see no serial rather than a
        // marker string.
        return Build.UNKNOWN.equals(Build.SERIAL) ? null : Build.SERIAL;
    }
}
