package galnofen.android.impl.callback.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps values in memory until they are taken back, once. put gives each value a new Key; the
 * caller carries the key's id in a JSON cargo under the storage's name (for example
 * {"cmd": "<id>"} for the storage "cmd"), and Key(cargo, name) builds the same key from it again.
 */
public class Storage<T> {
    private final String name;
    private final Map<Key, T> values = new ConcurrentHashMap<Key, T>();

    public Storage(String name) {
        this.name = name;
    }

    public Key put(T value) {
        Key key = new Key(name, UUID.randomUUID().toString());
        values.put(key, value);
        return key;
    }

    /**
     * The value stored under the key, or null; it is removed, so a key gives its value only once.
     */
    public T getAndFreeStorage(Key key) {
        return values.remove(key);
    }

    public static class Key {
        private final String name;
        private final String id;

        private Key(String name, String id) {
            this.name = name;
            this.id = id;
        }

        /**
         * @throws JSONException when the cargo holds no key id under the storage's name
         */
        public Key(JSONObject cargo, String name) throws JSONException {
            this(name, cargo.getString(name));
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && ((Key) o).name.equals(name) && ((Key) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return name.hashCode() * 31 + id.hashCode();
        }
    }
}
