package galnofen.android.impl.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handler of each API method; a later handler for a method replaces the earlier one.
 */
public class ApiHandlerRegistry {
    private final Map<String, ApiHandler> handlers = new ConcurrentHashMap<String, ApiHandler>();

    public void registerApiHandler(ApiHandler handler) {
        handlers.put(handler.getApiMethod(), handler);
    }

    public ApiHandler getApiHandler(String method) {
        return handlers.get(method);
    }
}
