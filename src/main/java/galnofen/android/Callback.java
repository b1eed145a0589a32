package galnofen.android;

/**
 * Marker of every Galnofen callback interface. An object added through Callbacks is called
 * through each Callback interface it implements.
 */
public interface Callback {
}
