/*
 * A Guava predicate that accepts each method whose signature differs from
 * InvocationHandler.invoke, which is looked up once at construction, so callers can filter that
 * method out of a method collection.
 */
package de.lanteno.composite;

import com.google.common.base.Predicate;

import de.lanteno.base.MethodUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class InvokeMethodExclusionPredicate implements Predicate<Method> {
    Method invokeMethod;

    InvokeMethodExclusionPredicate(ConstructionMarker constructionMarker) {
        try {
            // A failed reflective lookup is rethrown unchecked through sneakyThrow.
            invokeMethod = InvocationHandler.class.getMethod("invoke", Object.class, Method.class, Object[].class);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public boolean isNotInvocationHandlerInvoke(Method m) {
        // The match is decided by MethodUtils.haveSameSignature against the stored invoke method.
        return !MethodUtils.haveSameSignature(m, invokeMethod);
    }

    @Override
    public boolean apply(Method input) {
        return isNotInvocationHandlerInvoke(input);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
