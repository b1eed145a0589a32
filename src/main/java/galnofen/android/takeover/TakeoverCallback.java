package galnofen.android.takeover;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;

/**
 * Follows a takeover from its request to its end. onLoadTakeover hands over the loaded takeover,
 * which shows once TakeoverResponse.showBuiltInView is called.
 */
public interface TakeoverCallback extends Callback {
    void onStartTakeoverRequest(TakeoverEvent event);

    void onLoadTakeover(TakeoverEvent event, TakeoverResponse response);

    void onFailTakeover(TakeoverEvent event, GalnofenException error);

    void onDismissTakeover(TakeoverEvent event);

    void onEndTakeoverRequest(TakeoverEvent event);
}
