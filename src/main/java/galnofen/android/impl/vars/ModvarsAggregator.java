package galnofen.android.impl.vars;

import galnofen.android.impl.util.JsonHelper;

import org.json.JSONObject;

/**
 * Produces the union of other modvars: each under its own name when the namespace is included,
 * else merged into one object. Modvars without values are left out.
 */
public abstract class ModvarsAggregator extends ModvarsProducer {

    protected abstract boolean shouldIncludeNamespace();

    protected abstract String[] getNamesOfModvarsToAggreate();

    @Override
    protected JSONObject produce() throws Exception {
        JSONObject aggregate = new JSONObject();
        for (String name : getNamesOfModvarsToAggreate()) {
            Modvars modvars = manager.get(name);
            if (modvars.isEmpty()) {
                continue;
            }
            if (shouldIncludeNamespace()) {
                aggregate.put(name, modvars.getValues());
            } else {
                aggregate = JsonHelper.mergeJSONObject(aggregate, modvars.getValues());
            }
        }
        return aggregate;
    }
}
