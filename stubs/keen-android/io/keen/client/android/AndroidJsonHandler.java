/*
 * Stand-in for Keen's Android JSON handler (keen-client-android is not served): reads and writes
 * the Keen client's JSON with Android's org.json. See AndroidKeenClientBuilder and README,
 * "Stand-ins (stubs/)".
 */
package io.keen.client.android;

import io.keen.client.java.KeenJsonHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AndroidJsonHandler implements KeenJsonHandler {
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> readJson(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
            text.append(buffer, 0, n);
        }
        try {
            return (Map<String, Object>) toJava(new JSONObject(text.toString()));
        } catch (JSONException e) {
            throw new IOException("Not a JSON object", e);
        }
    }

    @Override
    public void writeJson(Writer writer, Map<String, ?> value) throws IOException {
        writer.write(new JSONObject(value).toString());
        writer.flush();
    }

    /** JSON objects become maps and arrays lists, all the way down; JSON null becomes null. */
    private static Object toJava(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
