/*
 * Invocation handler for both JDK and cglib proxies that answers equals, hashCode and toString
 * from the proxy's own identity, and throws AssertionError for any other method. The nested filter
 * checks a method against the three Object methods cached in objectMethods. The FilteredBy
 * annotation names that filter, which ties the handler to exactly those methods.
 */
package de.lanteno.proxy;

import com.google.common.base.Predicate;

import de.lanteno.inject2.FilteredBy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

@FilteredBy(predicates = ObjectMethodHandler.ObjectMethodFilter.class)
public class ObjectMethodHandler implements InvocationHandler, net.sf.cglib.proxy.InvocationHandler {

    /**
     * Filled once in the static initializer: index 0 is equals, 1 is hashCode and 2 is toString.
     * If any lookup fails, class initialisation aborts with a RuntimeException.
     */
    public static Method[] objectMethods = new Method[3];

    static {
        try {
            objectMethods[0] = Object.class.getMethod("equals", Object.class);
            objectMethods[1] = Object.class.getMethod("hashCode");
            objectMethods[2] = Object.class.getMethod("toString");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        if ("equals".equals(methodName)) {
            return proxy == args[0];
        } else if ("hashCode".equals(methodName)) {
            return System.identityHashCode(proxy);
        } else if ("toString".equals(methodName)) {
            return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        } else {
            throw new AssertionError(method.getName() + " should never be called on " + getClass().getName());
        }
    }

    public static class ObjectMethodFilter implements Predicate<Method> {

        /**
         * Method.equals compares declaring class, name, parameter types and return type, so an
         * override declared in another class does not match these Object methods.
         */
        public boolean isObjectMethod(Method method) {
            return method.equals(objectMethods[0]) ||
                   method.equals(objectMethods[1]) ||
                   method.equals(objectMethods[2]);
        }

        @Override
        public boolean apply(Method input) {
            return isObjectMethod(input);
        }
    }
}
