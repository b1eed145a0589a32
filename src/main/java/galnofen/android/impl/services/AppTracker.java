package galnofen.android.impl.services;

import android.content.pm.PackageInfo;

import galnofen.android.impl.GalnofenContext;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The install's history: whether the server has acknowledged the new install, and the app
 * versions it has run, so that a start on a new version is an upgrade.
 */
public class AppTracker {
    private static final String NEW_INSTALL_ACK_KEY = "newInstallAck";
    private static final String VERSION_HISTORY_KEY = "versionHistory";

    private final Store store;
    private final JSONArray versionHistory;
    private final boolean appUpgrade;

    public AppTracker(Store store, GalnofenContext context) {
        this.store = store;
        PackageInfo info = context.getPackageInfo(0);
        @SuppressWarnings("deprecation")
        String version = info.versionName + " (" + info.versionCode + ")";
        JSONArray history;
        try {
            String saved = store.get(VERSION_HISTORY_KEY, this);
            history = saved == null ? new JSONArray() : new JSONArray(saved);
        } catch (JSONException e) {
            history = new JSONArray();
        }
        String last = history.length() == 0 ? null : history.optString(history.length() - 1);
        appUpgrade = last != null && !last.equals(version);
        if (!version.equals(last)) {
            history.put(version);
            store.save(VERSION_HISTORY_KEY, history.toString(), this);
        }
        versionHistory = history;
    }

    public boolean isNewInstallAck() {
        return "true".equals(store.get(NEW_INSTALL_ACK_KEY, this));
    }

    public void setNewInstallAck(boolean ack) {
        store.save(NEW_INSTALL_ACK_KEY, String.valueOf(ack), this);
    }

    /**
     * True for the run in which the app first starts on a new version.
     */
    public boolean isAppUpgrade() {
        return appUpgrade;
    }

    public JSONArray getAppVersionHistory() {
        return versionHistory;
    }
}
