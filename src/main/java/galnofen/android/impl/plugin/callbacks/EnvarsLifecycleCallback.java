package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

/**
 * Told when the server's envars are first loaded and whenever they are updated.
 */
public interface EnvarsLifecycleCallback extends Callback {
    void onEnvarsLoad();

    void onEnvarsUpdate();
}
