package galnofen.android.impl.plugin.callbacks;

/**
 * An activity lifecycle callback that, when added late, is replayed the events up to the
 * activity's current state.
 */
public interface LateActivityLifecycleCallback extends ActivityLifecycleCallback {
}
