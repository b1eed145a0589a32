package galnofen.android.impl.plugin.interfaces;

/**
 * A part of the SDK that the envars can switch on, found by the scan of
 * galnofen.android.impl.plugins.
 */
public interface Plugin {
}
