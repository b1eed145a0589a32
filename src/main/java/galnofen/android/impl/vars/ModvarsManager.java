package galnofen.android.impl.vars;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps the modvars producers by name and reads modvars from them.
 */
public class ModvarsManager {
    private final Map<String, ModvarsProducer> producers = new ConcurrentHashMap<String, ModvarsProducer>();

    public void register(ModvarsProducer producer) {
        producer.manager = this;
        producers.put(producer.getName(), producer);
    }

    /**
     * Never null. An unknown name, or a producer that fails, gives modvars without values.
     */
    public Modvars get(String name) {
        JSONObject values = null;
        ModvarsProducer producer = producers.get(name);
        if (producer != null) {
            try {
                values = producer.produce();
            } catch (Exception e) {
                ModvarsProducer.LOGGER.w("Failed to produce modvars " + name, e);
            }
        }
        return new Modvars(name, values);
    }
}
