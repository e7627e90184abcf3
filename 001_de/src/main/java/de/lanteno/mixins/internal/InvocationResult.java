/*
 * Replays a stored outcome for side-effects: every call returns the stored result or rethrows the
 * stored error unwrapped, whatever the method or arguments.
 */
package de.lanteno.mixins.internal;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.InvocationHandler;

class InvocationResult implements InvocationHandler {

    private Object result;

    private Throwable error;

    InvocationResult() {
    }

    /**
     * An error takes precedence over a result; if both are null, invoke returns null.
     */
    void set(Object result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            if (error != null) {
                throw error;
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
