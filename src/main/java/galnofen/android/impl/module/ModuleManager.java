package galnofen.android.impl.module;

/**
 * The SDK's modules, handed to the plugins with their context. The app ships no module yet.
 */
public class ModuleManager {
}
