/*
 * Predicate that rejects exactly the methods whose signature matches
 * InvocationHandler.invoke(Object, Method, Object[]), so a handler fragment is never asked to
 * handle its own invoke. Descriptor uses it as the starting method filter.
 */
package de.lanteno.mixins.internal;

import com.google.common.base.Predicate;

import de.lanteno.base.MethodEquality;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class NotInvokeFilter implements Predicate<Method> {

    Method invokeMethod;

    final Descriptor descriptor;

    NotInvokeFilter(Descriptor descriptor) {
        this.descriptor = descriptor;
        try {
            this.invokeMethod = InvocationHandler.class.getMethod("invoke", Object.class, Method.class,
                Object[].class);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public boolean isNotInvokeMethod(Method method) {
        return !MethodEquality.sameSignature(method, invokeMethod);
    }

    @Override
    public boolean apply(Method method) {
        return isNotInvokeMethod(method);
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
