package de.lanteno.mixins.internal;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Callback 0 of every composite proxy: routes each call to the mixin that implements the method,
 * through the fragments and side effects the method has.
 */
public class CompositeInterceptor implements MethodInterceptor {

    private final CompositeProxyFactory owner;

    private final Object[] mixins;

    CompositeInterceptor(CompositeProxyFactory owner, Object[] mixins) {
        this.owner = owner;
        this.mixins = mixins;
    }

    /**
     * The composite's mixin instances, in the order their descriptors were added.
     */
    public Object[] getMixins() {
        return mixins.clone();
    }

    @Override
    public Object intercept(Object composite, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        InvocationContext context = owner.contextFor(method);
        if (context == null) {
            throw new UnsupportedOperationException("No mixin of " + owner.getCompositeType().getName() + " implements " + method);
        }
        ProxyInterceptor interceptor = context.pop(composite);
        if (interceptor == null) {
            interceptor = new ProxyInterceptor(context, composite);
        }
        try {
            return interceptor.intercept(method, methodProxy, args, mixins);
        } finally {
            context.push(interceptor);
        }
    }
}
