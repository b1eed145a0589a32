/*
 * Fills "{key}" placeholders in text from one or more JSON objects. The constructor merges the
 * given objects in order and flattens the result after each merge, so nested values can be reached
 * both by their own key and by a dotted path. interpolateString then substitutes only string
 * values.
 */
package galnofen.android.impl.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringInterpolation {

	private static Logger LOGGER = new Logger(StringInterpolation.class);
	private JSONObject jsonObj = new JSONObject();
	private static final int MAX_STACKLEVEL = 5;

	/**
	 * Null arguments are skipped. If flattening fails, jsonObj becomes null and interpolateString
	 * then returns its input unchanged.
	 */
	public StringInterpolation(JSONObject... jsonObjs) {
		for (JSONObject o : jsonObjs) {
			if (o != null) {
				this.jsonObj = flattenJson(JsonHelper.mergeJSONObject(this.jsonObj, o), 0);
			}
		}
	}

	/**
	 * Supports nested json
	 * 
	 * @param jo
	 * @param stackLevel
	 */
	public JSONObject flattenJson(JSONObject jo, int stackLevel) {
		try {
			// The copy keeps every original key, including nested objects and arrays, and the loop
			// adds flattened keys on top of it.
			JSONObject flattedJson = new JSONObject(jo.toString());
			for (Iterator<String> iter = jo.keys(); iter.hasNext();) {
				String key = iter.next();
				Object value = jo.get(key);
				if (value instanceof JSONObject) {
					// Recursion stops once stackLevel reaches 5, so deeper objects stay
					// unflattened and only a log line records this.
					if (stackLevel < MAX_STACKLEVEL) {
						JSONObject nestedJo = (JSONObject) value;
						nestedJo = flattenJson(nestedJo, stackLevel + 1);
						Iterator<String> it = nestedJo.keys();
						while (it.hasNext()) {
							String nestedKey = it.next();
							Object nestedValue = nestedJo.get(nestedKey);
							flattedJson.put(nestedKey, nestedValue);
							// With {"a":{"b":"x"}} this adds both "b" and "a.b" as "x". An inner
							// key shared by two parents keeps whichever value is written last.
							flattedJson.put(key + "." + nestedKey, nestedValue);
						}
					} else {
						LOGGER.i("String interpolation reaches max level");
					}
				} else if (value instanceof JSONArray) {
					LOGGER.i("String interpolation ignores JsonArray : %s", value);
				} else {
					flattedJson.put(key, value);
				}
			}
			return flattedJson;
		} catch (JSONException e) {
			LOGGER.i("String interpolation : JSONException %s", e);
			return null;
		}
	}

	/**
	 * Replaces each "{key}" with the string value of that key, then turns
	 * "{{name}}" into "{name}".
	 * 
	 * @param source
	 * @return
	 */
	public String interpolateString(String source) {
		if (jsonObj != null && source != null) {
			for (Iterator<String> iter = jsonObj.keys(); iter.hasNext();) {
				String key = iter.next();
				Object value = jsonObj.opt(key);
				// Numbers and booleans are not substituted, so their placeholders stay in the
				// text.
				if (value instanceof String) {
					source = source.replace("{" + key + "}", (String) value);
				}
			}
			// Runs after substitution. With name="Bo", "{{name}}" has already become "{Bo}", while
			// "{{other}}", with no such key, becomes "{other}".
			source = source.replaceAll("\\{\\{([^}]+)\\}\\}", "{$1}");
		}
		return source;
	}

}
