/*
 * Uses a dynamic proxy so that everyone calling through the interface shares one monitor, the
 * wrapped object, with any code that synchronizes on that object directly. Only calls through the
 * proxy take the lock; anyone holding the object itself bypasses it.
 */
package me.disconnect.pro.vpn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps an object in a proxy of one of its interfaces whose every call runs synchronized on the
 * wrapped object.
 */
public class SynchronizedFactory {

    private SynchronizedFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T makeSynchronized(Class<T> aInterface, final T aObject) {
        return (T) Proxy.newProxyInstance(aInterface.getClassLoader(), new Class<?>[]{aInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
                        synchronized (aObject) {
                            try {
                                return aMethod.invoke(aObject, aArgs);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflective wrapper, so callers see the target's own
                                // exception instead of InvocationTargetException.
                                throw e.getCause();
                            }
                        }
                    }
                });
    }
}
