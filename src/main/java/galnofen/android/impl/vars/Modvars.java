/*
 * Pairs a modvars key with a replaceable JSON values object. isEmpty means there is no values
 * object at all, not an empty one.
 */
package galnofen.android.impl.vars;

import org.json.JSONObject;

/**
 * A value class represents modvars.
 * 
 */
public class Modvars {

	public final String key;
	private JSONObject values = null;

	public Modvars(String key, JSONObject values) {
		this.key = key;
		this.values = values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Modvars))
			return false;

		Modvars modvars = (Modvars) o;

		// key must be non-null, since both equals and hashCode call methods on it.
		if (!this.key.equals(modvars.key))
			return false;
		// org.json's JSONObject does not override equals or hashCode, so values match only when
		// they are the same instance or both are null.
		if (this.values != null ? !this.values.equals(modvars.values) : modvars.values != null)
			return false;

		return true;
	}

	public JSONObject getValues() {
		return values;
	}

	@Override
	public int hashCode() {
		int result = this.key.hashCode();
		result = 31 * result + (this.values != null ? this.values.hashCode() : 0);
		return result;
	}

	public boolean isEmpty() {
		return values == null;
	}

	public void setValues(JSONObject values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return "Modvars{" + "key='" + this.key + '\'' + ", values=" + this.values + '}';
	}
}
