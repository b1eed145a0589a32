package galnofen.android.impl;

import galnofen.android.Callback;

/**
 * Told when the user's opt-out state changes.
 */
public interface OptOutChangeCallback extends Callback {
    void onOptOutChange();
}
