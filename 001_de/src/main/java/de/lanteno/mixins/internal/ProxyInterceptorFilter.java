package de.lanteno.mixins.internal;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.sf.cglib.proxy.CallbackFilter;

/**
 * Picks the callback of a generated fragment subclass: methods the fragment leaves abstract and
 * its method filter passes go to callback 0, the handler interceptor; all others to callback 1,
 * NoOp, which runs the fragment's own code.
 */
class ProxyInterceptorFilter implements CallbackFilter {

    private final Descriptor<?> descriptor;

    ProxyInterceptorFilter(Descriptor<?> descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public int accept(Method method) {
        return Modifier.isAbstract(method.getModifiers()) && descriptor.methodFilter.apply(method) ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyInterceptorFilter && ((ProxyInterceptorFilter) o).descriptor == descriptor;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(descriptor);
    }
}
