package galnofen.android.impl.util;

import java.io.Closeable;
import java.io.IOException;

public class Stream {
    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
