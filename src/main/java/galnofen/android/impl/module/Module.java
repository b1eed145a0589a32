package galnofen.android.impl.module;

/**
 * A module of the SDK, found by the scan of galnofen.android.impl.modules.
 */
public abstract class Module {
}
