/*
 * Per-composite state for one argument position. It holds the owning factory, the index of the
 * argument that serves as the target, and the descriptor lists a ProxyInterceptor builds from. It
 * also keeps a synchronized stack of ProxyInterceptors linked through their next fields, so
 * instances can be pushed back and popped again.
 */
package de.lanteno.mixins.internal;

import java.util.List;

public class InvocationContext {

    private final CompositeProxyFactory owner;

    private final int index;

    private final MixinDescriptor mixinDescriptor;

    private final List<FragmentDescriptor> fragments;

    private final List<InterceptorDescriptor> interceptors;

    private ProxyInterceptor chain = null;

    public InvocationContext(CompositeProxyFactory owner, int index, MixinDescriptor mixinDescriptor,
        List<FragmentDescriptor> fragments, List<InterceptorDescriptor> interceptors) {
        this.owner = owner;
        this.index = index;
        this.mixinDescriptor = mixinDescriptor;
        this.fragments = fragments;
        this.interceptors = interceptors;
    }

    CompositeProxyFactory getOwner() {
        return owner;
    }

    MixinDescriptor getMixinDescriptor() {
        return mixinDescriptor;
    }

    List<FragmentDescriptor> getFragments() {
        return fragments;
    }

    List<InterceptorDescriptor> getInterceptors() {
        return interceptors;
    }

    Object getArgument(Object[] arguments) {
        // index must lie within the arguments array, or ArrayIndexOutOfBoundsException is thrown.
        return arguments[index];
    }

    /**
     * Returns null when the stack is empty; otherwise unlinks and returns the top interceptor.
     */
    synchronized ProxyInterceptor pop(Object target) {
        ProxyInterceptor first = chain;
        if (first != null) {
            chain = first.getNext();
        }
        return first;
    }

    /**
     * Overwrites the interceptor's next link, so an interceptor pushed while it is already on the
     * stack would corrupt the chain.
     */
    synchronized void push(ProxyInterceptor interceptor) {
        interceptor.setNext(chain);
        chain = interceptor;
    }
}
