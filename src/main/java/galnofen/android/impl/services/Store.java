package galnofen.android.impl.services;

import android.content.Context;
import android.content.SharedPreferences;

import galnofen.android.impl.GalnofenContext;

/**
 * The SDK's persistent key/value store. Each owner keeps its values in its own namespace, the
 * simple name of its class, so owners never see each other's keys.
 */
public class Store {
    private final Context context;

    public Store(GalnofenContext context) {
        this.context = context.getContext();
    }

    private SharedPreferences getPreferences(String namespace) {
        return context.getSharedPreferences("galnofen." + namespace, Context.MODE_PRIVATE);
    }

    public String get(String key, Object owner) {
        return getPreferences(owner.getClass().getSimpleName()).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, String value, Object owner) {
        getPreferences(owner.getClass().getSimpleName()).edit().putString(key, value).commit();
    }

    /**
     * Moves a value kept under an older namespace into the owner's namespace and returns it, or
     * returns null when the old namespace has none.
     */
    public String migrateAndGet(String key, String oldNamespace, Object owner) {
        SharedPreferences old = getPreferences(oldNamespace);
        String value = old.getString(key, null);
        if (value != null) {
            save(key, value, owner);
            old.edit().remove(key).commit();
        }
        return value;
    }
}
