package galnofen.android.impl.ui.resource;

/**
 * A resource the SDK ships inside its code: a file name and its content.
 */
public interface Resource {
    String getName();

    byte[] getBytes();
}
