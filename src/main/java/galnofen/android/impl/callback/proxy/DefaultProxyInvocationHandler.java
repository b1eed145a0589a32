package galnofen.android.impl.callback.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import galnofen.android.Callback;
import galnofen.android.impl.util.Logger;

/**
 * Calls the invoked method on every callback it holds, in order. A callback that throws is logged
 * and the others still run. The proxy returns the last callback's result, or false / null when it
 * holds none.
 */
public class DefaultProxyInvocationHandler implements InvocationHandler {
    private static final Logger LOGGER = new Logger(DefaultProxyInvocationHandler.class);

    private final Set<Callback> callbacks;

    public DefaultProxyInvocationHandler(Set<Callback> callbacks) {
        this.callbacks = callbacks;
    }

    public Set<? extends Callback> getCallbacks() {
        return callbacks;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            // equals, hashCode and toString answer for the proxy itself.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                    : "CallbackProxy" + callbacks;
        }
        // Only boolean is returned by a callback interface; it must not come back as null.
        Object result = method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        for (Callback callback : callbacks) {
            try {
                result = method.invoke(callback, args);
            } catch (InvocationTargetException e) {
                LOGGER.w("Callback " + callback + " failed in " + method.getName(), e.getCause());
            }
        }
        return result;
    }
}
