package de.lanteno.mixins.internal;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Methods of fragment proxy classes that implement InvocationHandler get intercepted using this. The call is passed
 * to the fragment's invoke method with the composite as proxy.
 */
public class InvocationHandlerInterceptor implements MethodInterceptor {

    private final Object target;

    /**
     * A null composite fails here rather than on the first call.
     */
    InvocationHandlerInterceptor(Object composite) {
        Preconditions.checkNotNull(composite);
        this.target = composite;
    }

    /**
     * obj is the fragment proxy itself, cast to InvocationHandler, and the composite is passed as
     * its proxy argument. Exceptions from invoke, checked ones included, reach the caller
     * unwrapped.
     */
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) {
        try {
            InvocationHandler handler = (InvocationHandler) obj;
            Object result;
            result = handler.invoke(target, method, args);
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
