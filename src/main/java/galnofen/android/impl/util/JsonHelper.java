/*
 * Reads, builds and merges org.json values. traverse walks nested keys and wraps the result in a
 * JsonValue, which marks JSON null and a missing key with private sentinel objects so callers can
 * tell them apart and convert with a default. The collection and iterator classes expose arrays
 * and objects as Iterables, mapping each element through a MappingFunc as it is reached.
 * fromBundle and the two getJSON methods turn Bundles, Lists and Maps into JSON, and the merge
 * methods combine JSON values.
 */
package galnofen.android.impl.util;

import android.os.Bundle;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    /**
     * Subclass of the null sentinel, so a missing key also counts as null for isNull and for every
     * conversion, while isExist can still tell the two apart.
     */
    private static final class JsonKeyNotExist extends JsonValueNull {
        private JsonKeyNotExist() { }
    }

    /**
     * Wraps a value looked up from a JSONObject or JSONArray, which may also stand for
     * JSONObject.NULL or a non-existent key.
     */
    public static class JsonValue {
        /**
         * The wrapped raw value: a JSON type, a boxed primitive, a String, one of the two
         * sentinels, or whatever the iterators pass in.
         */
        Object obj;

        public JsonValue(final Object obj) {
            this.obj = obj;
        }

        public boolean asBoolean() {
            return asBoolean(false);
        }

        /**
         * Null sentinels keep the default d; a Boolean is returned as it is; anything else is cast
         * to String and parsed, where only true in any letter case gives true. A non-String such
         * as a number fails the cast, is logged and gives d.
         */
        public boolean asBoolean(final boolean d) {
            boolean res = d;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof Boolean) {
                    res = (Boolean) this.obj;
                } else {
                    res = Boolean.parseBoolean((String)this.obj);
                }
            } catch (Exception e) {
                log.d(e);
            }
            return res;
        }

        public double asDouble() {
            return asDouble(0);
        }

        /**
         * Numbers convert with doubleValue and Strings are parsed, e.g. the text 2.5 gives 2.5; a
         * failed parse or any other type is logged and gives d.
         */
        public double asDouble(final double d) {
            double res = d;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof Number) {
                    res = ((Number)this.obj).doubleValue();
                } else {
                    res = Double.parseDouble((String)this.obj);
                }
            } catch (Exception e) {
                log.d(e);
            }
            return res;
        }

        public int asInt() {
            return asInt(0);
        }

        /**
         * intValue truncates numbers, so 2.9 gives 2, but a String must be a plain integer: the
         * text 2.9 fails to parse and gives the default i.
         */
        public int asInt(final int i) {
            int res = i;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof Number) {
                    res = ((Number)this.obj).intValue();
                } else {
                    res = Integer.parseInt((String)this.obj);
                }
            } catch (Exception e) {
                log.d(this.obj == null ? "null" : this.obj.toString() + " is not an Integer.");
            }
            return res;
        }

        public JSONArray asJSONArray() {
            return asJSONArray(null);
        }

        /**
         * Only an actual JSONArray is returned; unlike asJSONObject, a String is not parsed, so
         * any other value gives jarr.
         */
        public JSONArray asJSONArray(final JSONArray jarr) {
            JSONArray j = jarr;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof JSONArray) {
                    j = (JSONArray)this.obj;
                }
            } catch (Exception e) {
                log.d(e);
            }
            return j;
        }

        public JSONObject asJSONObject() {
            return asJSONObject(null);
        }

        /**
         * A String is parsed as JSON text, e.g. the text {"a":1} gives an object with key a; text
         * that doesn't parse, or any other type, is logged and gives jobj.
         */
        public JSONObject asJSONObject(final JSONObject jobj) {
            JSONObject j = jobj;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof JSONObject) {
                    j = (JSONObject)this.obj;
                } else {
                    String str = (String)this.obj;
                    j = new JSONObject(str);
                }
            } catch (Exception e) {
                log.d(e);
            }
            return j;
        }

        public long asLong() {
            return asLong(0);
        }

        /**
         * Same rules as asInt, using longValue and Long.parseLong.
         */
        public long asLong(final long lng) {
            long res = lng;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof Number) {
                    res = ((Number)this.obj).longValue();
                } else {
                    res = Long.parseLong((String)this.obj);
                }
            } catch (Exception e) {
                log.d(e);
            }
            return res;
        }

        public String asString() {
            return asString(null);
        }

        /**
         * Any value but a sentinel becomes text through String.valueOf, so numbers, booleans and
         * JSON values give their text form; only the sentinels give s.
         */
        public String asString(final String s) {
            String res = s;
            try {
                if (this.obj instanceof JsonValueNull) {
                    // Do nothing
                } else if (this.obj instanceof String) {
                    res = (String)this.obj;
                } else {
                    res = String.valueOf(this.obj);
                }
            } catch (Exception e) {
                log.d(e);
            }
            return res;
        }

        public Object getObj() {
            return this.obj;
        }

        /**
         * False only for the missing-key sentinel; a key that exists with a JSON null value gives
         * true.
         */
        public boolean isExist() {
            return !(this.obj instanceof JsonKeyNotExist);
        }

        /**
         * True both for JSON null and for a missing key, because the missing-key sentinel extends
         * the null sentinel.
         */
        public boolean isNull() {
            return (this.obj instanceof JsonValueNull);
        }

        public boolean isString() {
            return (this.obj instanceof String);
        }
    }

    private static class JsonValueNull {
        private JsonValueNull() { }
    }

    public static class JSONArrayCollection<T> implements Iterable<T> {
        private final JSONArray jsonArray;
        private final JSONArrayMappingFunc<T> mappingFunc;

        public JSONArrayCollection(final JSONArray jsonArray, final JSONArrayMappingFunc<T> mappingFunc) {
            this.jsonArray = jsonArray;
            this.mappingFunc = mappingFunc;
        }

        /**
         * Each call builds a fresh iterator starting at index 0, so the collection can be iterated
         * more than once.
         */
        @Override
        public Iterator iterator() {
            return new JSONArrayIterator<T>(jsonArray, mappingFunc);
        }
    }

    public static class JSONArrayIterator<T> implements Iterator<T> {
        /**
         * Position of the next element; getAndAdd in next reads it and moves it forward in one
         * step.
         */
        private AtomicInteger index = new AtomicInteger(0);
        private final JSONArray jsonArray;
        private final JSONArrayMappingFunc<T> mappingFunc;

        public JSONArrayIterator(final JSONArray jsonArray, final JSONArrayMappingFunc<T> mappingFunc) {
            this.jsonArray = jsonArray;
            this.mappingFunc = mappingFunc;
        }

        @Override
        public boolean hasNext() {
            // The length is read on every call, so elements appended during iteration are visited
            // too.
            return jsonArray.length() > index.get();
        }

        @Override
        public T next() {
            // Elements are wrapped raw, so a JSON null element arrives as JSONObject.NULL rather
            // than the null sentinel, and isNull is false for it; past the end, opt gives null,
            // which is wrapped as it is.
            return mappingFunc.map(new JsonValue(jsonArray.opt(index.getAndAdd(1))));
        }

        @Override
        public void remove() {
            // Do nothing
        }
    }

    // The function that maps between a JsonValue to an object.

    public static interface JSONArrayMappingFunc<T> extends MappingFunc<T, JsonValue> {

    }

    public static class JSONObjectCollection<T> implements Iterable<Map.Entry<java.lang.String, T>> {
        private final JSONObject jsonObject;
        private final JSONObjectMappingFunc<T> func;

        public JSONObjectCollection(final JSONObject jsonObject, final JSONObjectMappingFunc<T> func) {
            this.jsonObject = jsonObject;
            this.func = func;
        }

        @Override
        public Iterator<Map.Entry<java.lang.String, T>> iterator() {
            return new JSONObjectIterator<T>(jsonObject, func);
        }
    }

    public static class JSONObjectIterator<T> implements Iterator<Map.Entry<java.lang.String, T>> {
        private final JSONObject jsonObject;
        private final Iterator<java.lang.String> keys;
        private final JSONObjectMappingFunc<T> mappingFunc;

        public JSONObjectIterator(final JSONObject jsonObject, final JSONObjectMappingFunc<T> mappingFunc) {
            this.jsonObject = jsonObject;
            this.mappingFunc = mappingFunc;
            // The key iterator is taken once here, in the order the JSONObject yields its keys.
            keys = jsonObject.keys();
        }

        @Override
        public boolean hasNext() {
            return keys.hasNext();
        }

        @Override
        public Map.Entry<java.lang.String, T> next() {
            final java.lang.String key = keys.next();
            // The mapping function sees both the key and the raw wrapped value; the entry returned
            // pairs the same key with the mapped result.
            final T t = mappingFunc.map(new AbstractMap.SimpleEntry<String, JsonValue>(key, new JsonValue(jsonObject.opt(key))));

            return new AbstractMap.SimpleEntry<String, T>(key, t);
        }

        @Override
        public void remove() {
            keys.remove();
        }
    }

    /**
     * Adapts a JSONObjectIterator to yield only the mapped values, dropping the keys.
     */
    public static class JSONObjectIteratorReducer<T> implements Iterator<T> {
        private final JSONObjectIterator<T> it;

        public JSONObjectIteratorReducer(final JSONObjectIterator<T> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public T next() {
            return it.next().getValue();
        }

        @Override
        public void remove() {
            it.remove();
        }
    }

    // The function that maps between a String and a JsonValue to an
    // object.
    @SuppressWarnings("rawtypes")
    public static interface JSONObjectMappingFunc<T> extends MappingFunc<T, Map.Entry<String, JsonValue>> {

    }

    /**
     * Iterable over the mapped values of a JSONObject; each iterator call starts over from the
     * object's keys at that moment.
     */
    public static class JSONObjectReducer<T> implements Iterable<T> {
        private final JSONObject jsonObject;
        private final JSONObjectMappingFunc<T> func;

        public JSONObjectReducer(final JSONObject jsonObject, final JSONObjectMappingFunc<T> func) {
            this.jsonObject = jsonObject;
            this.func = func;
        }

        @Override
        public Iterator<T> iterator() {
            return new JSONObjectIteratorReducer<T>(new JSONObjectIterator<T>(jsonObject, func));
        }
    }

    public static interface MappingFunc<T, V> {
        public T map(V v);
    }

    private static Logger log = new Logger(JsonHelper.class);

    /**
     * Shared empty instances; JSONObject and JSONArray are mutable, so anything put into them is
     * seen by every user of these constants.
     */
    public static final JSONObject NULL_OBJ = new JSONObject();
    public static final JSONArray NULL_ARR = new JSONArray();

    // In the case that JSONObject.NULL exists.
    private static final Object JVALUE_NULL = new JsonValueNull();
    // In the case that the key does not exist.
    private static final Object JKEY_NOT_EXIST = new JsonKeyNotExist();

    /**
     * Values whose text starts with "{" or "[" are parsed as JSON; if that parse fails, the key is
     * logged and left out. A null value is left out too.
     */
    public static JSONObject fromBundle(final Bundle bundle) {
        final JSONObject res = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                final Object obj = bundle.get(key);
                Object json;

                // String.valueOf makes the prefix test work for any type, so a non-String whose
                // text starts with { or [ is parsed too; e.g. the string [1,2] becomes a JSONArray
                // of two numbers.
                final String objStr = String.valueOf(obj);

                if (objStr.startsWith("{")) {
                    json = new JSONObject(objStr);
                } else if (objStr.startsWith("[")) {
                    json = new JSONArray(objStr);
                } else {
                    json = obj;
                }

                res.putOpt(key, json);
            } catch (JSONException e) {
                log.e(e);
            }
        }

        return res;
    }

    @SuppressWarnings("rawtypes")
    public static JSONArray getJSON(List list) throws JSONException {
        Iterator iter = list.iterator();
        JSONArray result = new JSONArray();

        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof List) {
                result.put(getJSON((List) o));
            } else if (o instanceof Map) {
                result.put(getJSON((Map) o));
            } else {
                if (o == null)
                    o = JSONObject.NULL;
                result.put(o);
            }
        }

        return result;
    }

    @SuppressWarnings("rawtypes")
    public static JSONObject getJSON(Map<String, Object> map) throws JSONException {
        Iterator it = map.entrySet().iterator();
        JSONObject result = new JSONObject();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();

            Object o = pairs.getValue();
            if (o instanceof List) {
                List list = (List) o;
                JSONArray array = getJSON(list);
                result.put((String) pairs.getKey(), array);
            } else if (o instanceof Map) {
                Map map1 = (Map) o;
                result.put((String) pairs.getKey(), getJSON(map1));
            } else {
                Object val = pairs.getValue();
                if (val == null)
                    val = JSONObject.NULL;
                result.put((String) pairs.getKey(), val);
            }
        }

        return result;
    }

    /**
     * Appends each element of src to target in order and returns target itself, changed in place;
     * e.g. [1] and [2,3] turn target into [1,2,3].
     */
    public static JSONArray mergeJSONArray(final JSONArray target, final JSONArray src) {
        try {
            for (int i = 0; i < src.length(); i++) {
                target.put(src.get(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return target;
    }

    /**
     * A key found in several inputs takes the last value, except that two JSONObjects are merged
     * recursively and two JSONArrays are joined; e.g. {a:{x:1}} then {a:{y:2}} give {a:{x:1,y:2}},
     * and {a:[1]} then {a:[2]} give {a:[1,2]}.
     */
    public static JSONObject mergeJSONObject(final JSONObject... jsonObjs) {
        JSONObject merged = new JSONObject();

        for (JSONObject obj : jsonObjs) {
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    Object value = obj.get(key);

                    if (merged.has(key)) {
                        Object childValue = merged.get(key);

                        // If only one side is an object or array, or the types differ, the later
                        // value simply replaces the earlier one.
                        if ((childValue instanceof JSONObject) && (value instanceof JSONObject)) {
                            value = mergeJSONObject((JSONObject) childValue, (JSONObject) value);
                        } else if ((childValue instanceof JSONArray) && (value instanceof JSONArray)) {
                            // The join appends into the array already held in merged, which is the
                            // same instance taken from the earlier input, so that input's array
                            // grows as well.
                            value = mergeJSONArray((JSONArray) childValue, (JSONArray) value);
                        }

                    }
                    merged.put(key, value);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
        return merged;
    }

    /**
     * This is how you look up a JsonValue using a JSONObject.
     * @param jobj The JSONObject to look up.
     * @param keys The keys.
     * @return The JsonValue that represents all the possible cases.
     */
    public static JsonValue traverse(final JSONObject jobj, final String... keys) {
        try
        {
            // Every key but the last must lead to a JSONObject; e.g. for {a:{b:null}}, keys a, b
            // give a value that exists and is null, while keys a, c give a missing key. With no
            // keys the object itself is wrapped.
            Object o = jobj;
            for (int i = 0; i < keys.length; ++i) {
                // A null, JSON null or any non-object met before the next key ends the walk as a
                // missing key, not as a null value.
                if (o == null || o.equals(JSONObject.NULL) || !(o instanceof JSONObject)) {
                    o = JKEY_NOT_EXIST;
                    break;
                }

                final JSONObject j = (JSONObject)o;
                final String k = keys[i];
                if (!j.has(k)) {
                    o = JKEY_NOT_EXIST;
                    break;
                }

                o = j.get(k);
            }

            // Only a value reached at the end can be null here, since the missing-key sentinel is
            // not null; e.g. a null jobj with no keys gives the null sentinel, but with keys it
            // gives a missing key.
            if (o == null || o.equals(JSONObject.NULL)) {
                o = JVALUE_NULL;
            }

            return new JsonValue(o);
        } catch (JSONException e) {
            log.d(e.getMessage());
        }

        // On a JSONException the message is logged and the lookup is treated as a missing key.
        return new JsonValue(JKEY_NOT_EXIST);
    }
}
