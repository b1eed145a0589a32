package galnofen.android.impl.method.handlers;

import galnofen.android.Callback;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;

import org.json.JSONObject;

/**
 * hmi://dismiss: closes the takeover whose page calls it.
 */
public class DismissMethodHandler implements MethodHandlerRegistry.MethodHandler {

    /**
     * A takeover on the callback channel of its web view, closed by its page.
     */
    public interface DismissCallback extends Callback {
        void onDismiss();
    }

    private final GalnofenServices services;

    public DismissMethodHandler(GalnofenServices services) {
        this.services = services;
    }

    /**
     * Closes the takeover of the web view ownerObjId.
     */
    public static void dismiss(CallbackCenter callbackCenter, String ownerObjId) {
        callbackCenter.getCallback(DismissCallback.class, callbackCenter.getChannel(ownerObjId)).onDismiss();
    }

    @Override
    public String getName() {
        return "dismiss";
    }

    @Override
    public void invoke(String ownerObjId, JSONObject params) {
        dismiss(services.getCallbackCenter(), ownerObjId);
    }
}
