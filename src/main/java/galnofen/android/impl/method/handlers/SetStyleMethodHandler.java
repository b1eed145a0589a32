package galnofen.android.impl.method.handlers;

import android.graphics.Color;

import galnofen.android.Callback;
import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.MethodHandlerRegistry;
import galnofen.android.impl.ui.GalnofenWebViewConfiguration.GalnofenViewStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * hmi://setStyle?backgroundColor=%23RRGGBB: styles the web view whose page calls it.
 */
public class SetStyleMethodHandler implements MethodHandlerRegistry.MethodHandler {

    /**
     * A takeover on the callback channel of its web view, styled by its page.
     */
    public interface SetStyleCallback extends Callback {
        void onSetStyle(GalnofenViewStyle style);
    }

    private final GalnofenServices services;

    public SetStyleMethodHandler(GalnofenServices services) {
        this.services = services;
    }

    @Override
    public String getName() {
        return "setStyle";
    }

    /**
     * @throws JSONException without a backgroundColor; IllegalArgumentException when it is no colour
     */
    @Override
    public void invoke(String ownerObjId, JSONObject params) throws JSONException {
        GalnofenViewStyle style = new GalnofenViewStyle();
        style.setBackgroundColor(Color.parseColor(params.getString("backgroundColor")));
        CallbackCenter callbackCenter = services.getCallbackCenter();
        callbackCenter.getCallback(SetStyleCallback.class, callbackCenter.getChannel(ownerObjId)).onSetStyle(style);
    }
}
