/*
 * Creates exceptions of a type the caller picks, by reflection: it looks up the type's public
 * constructor taking one String message, builds the exception with it, and then attaches a cause
 * if one is given.
 */
package galnofen.android.impl;

/**
 * Builds the SDK's exceptions by type. Every type it builds has a constructor taking the message.
 */
public final class ExceptionManager {
    private ExceptionManager() {
    }

    public static <T extends Throwable> T newException(Class<T> type, String message) {
        return wrapException(type, message, null);
    }

    /**
     * The message is the cause's toString, for example "java.io.IOException: timeout"; a null
     * cause gives the message "null" and no cause.
     */
    public static <T extends Throwable> T newException(Class<T> type, Throwable cause) {
        return wrapException(type, String.valueOf(cause), cause);
    }

    public static <T extends Throwable> T wrapException(Class<T> type, String message, Throwable cause) {
        T exception;
        try {
            // getConstructor finds only public constructors, so a type without a public (String)
            // constructor ends in IllegalArgumentException.
            exception = type.getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
        if (cause != null) {
            // initCause works here because the one-argument constructor leaves the cause unset.
            exception.initCause(cause);
        }
        return exception;
    }
}
