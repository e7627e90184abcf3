package de.lanteno.mixins.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import de.lanteno.mixins.Fragment;
import de.lanteno.mixins.Mixin;

import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * ProxyInterceptor runs an invocation through the chain of fragments, or directly on the target taken from the
 * arguments if there are no fragments, and invokes the side-effects afterwards.
 * Instances are linked through next, so an InvocationContext can keep a stack of them.
 */
public class ProxyInterceptor {

    private static Logger log = LoggerFactory.getLogger(ProxyInterceptor.class.getName());

    private final InvocationContext context;

    private final Object target;

    private Fragment head;

    private Fragment tail;

    private Field valueField;

    private final List<Mixin> sideEffects = new ArrayList<Mixin>();

    private ProxyInterceptor next;

    private InvocationResult handler;

    private Object proxy;

    private Field sideEffectField;

    /**
     * Fragments and side effects are built once here. The result proxy, its handler and
     * sideEffectField exist only when there are side effects, so they stay null otherwise.
     */
    ProxyInterceptor(InvocationContext context, Object target) {
        this.context = context;
        this.target = target;
        try {
            valueField = Fragment.class.getDeclaredField("a");
            valueField.setAccessible(true);
            initFragments();
            initSideEffects();
            if (!sideEffects.isEmpty()) {
                sideEffectField = Mixin.class.getDeclaredField("a");
                sideEffectField.setAccessible(true);
                this.handler = new InvocationResult();
                Class<?> proxyInterface = context.getOwner().getCompositeType();
                // Every call on this proxy answers with the result or error currently stored in
                // handler.
                proxy = Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class<?>[] { proxyInterface },
                    handler);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fragments are chained in descriptor order, and each one's a points to the next. The tail's a
     * is set on each call. With no fragments, head and tail stay null.
     */
    @SuppressWarnings("unchecked")
    private void initFragments() {
        try {
            List<FragmentDescriptor> fragments = context.getFragments();
            Fragment prev = null;
            for (FragmentDescriptor fragmentDescriptor : fragments) {
                Fragment fragment = fragmentDescriptor.instantiate(target);

                if (prev != null) {
                    valueField.set(prev, fragment);
                } else {
                    head = fragment;
                }
                prev = fragment;
            }
            tail = prev;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private void initSideEffects() {
        List<InterceptorDescriptor> interceptors = context.getInterceptors();
        for (InterceptorDescriptor interceptorDescriptor : interceptors) {
            // Descriptors must produce Mixin instances; anything else fails this cast.
            Mixin sideEffect = (Mixin) interceptorDescriptor.instantiate(target);
            sideEffects.add(sideEffect);
        }
    }

    /**
     * Invokes the method with arguments. The major steps are
     *
     * <ol>
     * <li>get the right target from the arguments</li>
     * <li>invoke the method on the chain</li>
     * <li>invoke the side-effects.</li>
     * </ol>
     * 
     * As the method invocation may throw or not those are embedded in a try-catch block.
     * 
     * @param method
     *            that was invoked.
     * @param methodProxy
     *            method reflective proxy.
     * @param clientArgs
     *            the arguments forwarded to fragments and side-effects.
     * @param fragmentArgs
     *            the arguments the target is taken from.
     * @return result of the method invocation
     */
    public Object intercept(Method method, MethodProxy methodProxy, Object[] clientArgs, Object[] fragmentArgs) {
        // Side effects run after the chain: on success with (result, null), on failure with (null,
        // t). They cannot change the result, and the original throwable is rethrown after they
        // finish.
        try {
            Object result = invokeChain(method, methodProxy, clientArgs, fragmentArgs);
            runSideEffects(method, methodProxy, result, null, clientArgs);
            return result;
        } catch (Throwable t) {
            runSideEffects(method, methodProxy, null, t, clientArgs);
            throw t;
        }
    }

    /**
     * Interception code needed for each operation.
     * 
     * @param method
     * @param methodProxy
     * @param arguments
     * @param fragmentArgs
     * @return result of the first fragment in the chain.
     */
    private Object invokeChain(Method method, MethodProxy methodProxy, Object[] arguments, Object[] fragmentArgs) {
        try {
            // The target is picked per call from fragmentArgs, so one chain can serve different
            // targets.
            Object argument = context.getArgument(fragmentArgs);
            if (head != null) {
                valueField.set(tail, argument); // the last fragment delegates to the target
                return invokeOn(head, method, methodProxy, arguments);
            } else {
                // Without fragments, the call goes straight to the target.
                return invokeOn(argument, method, methodProxy, arguments);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Before each side effect runs, its a is set to the result proxy and the current outcome is
     * stored. Its exceptions never propagate, and later side effects still run. For example, if
     * the chain threw E and a side effect calls through a, it gets E back; E is not logged, but
     * any other exception is.
     */
    private void runSideEffects(Method method, MethodProxy methodProxy, Object result, Throwable t, Object[] arguments) {
        try {
            for (Mixin mixin : sideEffects) {
                sideEffectField.set(mixin, proxy);
                this.handler.set(result, t);
                try {
                    invokeOn(mixin, method, methodProxy, arguments);
                } catch (Throwable s) {
                    if (s != t) {
                        log.error("Exception executing side-effect " + mixin.getClass().getName(), s);
                    }
                }
            }
        } catch (Throwable s) {
            throw sneakyThrow(s);
        }
    }

    /**
     * Will invoke the object directly via CGLib.
     */
    private Object invokeOn(Object object, Method method, MethodProxy methodProxy, Object[] arguments)
        throws Throwable {
        // MethodProxy.invoke calls the method on object itself, not the superclass version.
        return methodProxy.invoke(object, arguments);
    }

    /**
     * Link that lets InvocationContext stack interceptors.
     */
    ProxyInterceptor getNext() {
        return next;
    }

    void setNext(ProxyInterceptor next) {
        this.next = next;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }

}
