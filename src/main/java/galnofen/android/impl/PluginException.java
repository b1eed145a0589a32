package galnofen.android.impl;

import galnofen.android.GalnofenException;

/**
 * A plugin that cannot be found, accepted or loaded.
 */
public class PluginException extends GalnofenException {
    public PluginException(String message) {
        super(message);
    }
}
