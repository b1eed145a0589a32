package galnofen.android.impl.method;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods a web view's page can call through hmi links (hmi://NAME?key=value&...), by name; a
 * later handler of a name replaces the earlier one.
 */
public class MethodHandlerRegistry {

    public interface MethodHandler {
        String getName();

        /**
         * @param ownerObjId the id of the calling web view, also the name of its callback channel
         * @param params     the link's query parameters
         */
        void invoke(String ownerObjId, JSONObject params) throws JSONException;
    }

    private final Map<String, MethodHandler> handlers = new ConcurrentHashMap<String, MethodHandler>();

    public void registerMethodHandler(MethodHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    public MethodHandler getMethodHandler(String name) {
        return handlers.get(name);
    }
}
