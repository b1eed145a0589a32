package galnofen.android;

import java.lang.reflect.Field;

import galnofen.android.impl.GalnofenServices;
import galnofen.android.impl.util.Logger;

/**
 * Robolectric gives every test a fresh app but keeps static fields: this forgets the SDK started by
 * an earlier test, as a new process would.
 */
public final class TestSdk {
    private TestSdk() {
    }

    public static void reset() {
        clearStatic(GalnofenServices.class, "instance");
        Logger.logLevel = Logger.LogLevel.Error;
    }

    public static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
