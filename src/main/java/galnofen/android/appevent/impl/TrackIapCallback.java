/*
 * Declares the hooks a listener implements to hear about in-app purchase and restore events;
 * purchase hooks get the TrackIapInfo of the item, and failure and restore-outcome hooks get an
 * extra map of strings.
 */
package galnofen.android.appevent.impl;

import java.util.HashMap;

import galnofen.android.Callback;

/**
 * Told of in-app purchase and restore events.
 */
public interface TrackIapCallback extends Callback {
    void onPurchaseEventRequest(TrackIapInfo trackIapInfo);

    void onPurchaseEventComplete(TrackIapInfo trackIapInfo);

    void onPurchaseEventCancel(TrackIapInfo trackIapInfo);

    void onPurchaseEventFail(TrackIapInfo trackIapInfo, HashMap<String, String> info);

    void onRestoreEventRequest();

    void onRestoreEventComplete(HashMap<String, String> info);

    void onRestoreEventFail(HashMap<String, String> info);
}
