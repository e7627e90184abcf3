/*
 * Per-call state for one bound method. It holds a chain of fragment instances linked through the
 * field a of ValueHolder, plus side-effect instances that are notified after each call. intercept
 * runs the chain, whose last link is pointed at the argument the binding selects, then gives every
 * side effect the result or throwable through a proxy answered by ResultHandler. The links and the
 * stored result are overwritten on each call, so an instance serves one call at a time; next lets
 * MethodBinding stack idle instances.
 */
package de.lanteno.composite;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import de.lanteno.inject2.Mixin;
import de.lanteno.inject2.ValueHolder;

import net.sf.cglib.proxy.InvocationHandler;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeInvocation {
    private static Logger LOG = LoggerFactory.getLogger(CompositeInvocation.class.getName());

    private final MethodBinding binding;
    private final Object target;
    private ValueHolder firstFragment;
    private ValueHolder lastFragment;
    private Field fragmentField;
    private final List<Mixin> sideEffects = new ArrayList<Mixin>();
    private CompositeInvocation next;
    private ResultHandler resultHandler;
    private Object proxy;
    private Field sideEffectField;

    CompositeInvocation(MethodBinding binding, Object target) {
        try {
            this.binding = binding;
            this.target = target;

            // the link field is needed while the fragments are chained
            if (!binding.getFragments().isEmpty()) {
                // Made accessible so linking and invokeFragments can write links reflectively; it
                // stays null without fragments, and then neither write runs because firstFragment
                // stays null.
                fragmentField = ValueHolder.class.getDeclaredField("a");
                fragmentField.setAccessible(true);
            }
            // Must follow the fragmentField setup, since linking writes through it.
            linkFragments();
            
            createSideEffects();
            if (!sideEffects.isEmpty()) {
                // TODO hardcoded field name
                sideEffectField = Mixin.class.getDeclaredField("value");
                sideEffectField.setAccessible(true);
                
                resultHandler = new ResultHandler();
                Class<?> c = binding.getComposite().getType();
                // Each side effect gets this proxy in its value field; any method called on it
                // returns the stored result or rethrows the stored throwable.
                proxy = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] { c }, resultHandler);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private void linkFragments() {
        ValueHolder prev = null;
        
        try {
            for (FragmentComposite f : binding.getFragments()) {
                // Fragment i's field a is set to fragment i+1, so fragments [A, B, C] chain as A
                // to B to C, and C's link is filled on each call.
                final ValueHolder current = (ValueHolder) (Object) f.createInstance(target);
                if (prev != null) {
                    fragmentField.set(prev, current);
                }
                else {
                    firstFragment = current;
                }
                
                prev = current;
            }
            lastFragment = prev;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private void createSideEffects() {
        for (SideEffect se : binding.getSideEffects()) {
            @SuppressWarnings("unchecked")
            Mixin sideEffect = se.createInstance(target);
            sideEffects.add(sideEffect);
        }
    }
    
    public Object intercept(Method method, MethodProxy proxy, Object[] args, Object[] arguments) {
        Object result = null;
        Throwable throwable = null;
        
        try {
            result = invokeFragments(method, proxy, args, arguments);
            // On success the side effects see the result with a null throwable.
            notifySideEffects(method, proxy, result, throwable, args);
            return result;
        }
        catch (Throwable t) {
            throwable = t;
            // On failure the side effects see a null result with the throwable, then the original
            // exception propagates unchanged.
            notifySideEffects(method, proxy, null, throwable, args);
            throw t;
        }
    }
    
    private Object invokeFragments(Method method, MethodProxy proxy, Object[] args, Object[] arguments) {

        try {
            // Picks arguments[argIndex] as the innermost target. With fragments, the last one is
            // linked to it and the call enters the first; without fragments, the method runs
            // directly on that argument.
            Object inner = binding.getArgument(arguments);
            
            if (firstFragment != null) {
                fragmentField.set(lastFragment, inner);
                return invokeTarget(firstFragment, method, proxy, args);
            }
            else {
                return invokeTarget(inner, method, proxy, args);
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private void notifySideEffects(Method method, MethodProxy proxy, Object result, Throwable throwable, Object[] args) {
        try {
            for (Mixin sideEffect : sideEffects) {
                sideEffectField.set(sideEffect, this.proxy);
                // Set before each side effect so the proxy answers with this call's outcome.
                resultHandler.setResult(result, throwable);
                try {
                    invokeTarget(sideEffect, method, proxy, args);
                }
                catch (Throwable t) {
                    // A side effect that merely rethrows the call's own throwable, for example by
                    // calling the proxy, is ignored; any other failure is logged and the remaining
                    // side effects still run.
                    if (t != throwable) {
                        LOG.error("Exception executing side-effect " + sideEffect.getClass().getName(), t);
                    }
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    private Object invokeTarget(Object container, Method method, MethodProxy proxy, Object[] args) throws Throwable {
        return proxy.invoke(container, args);
    }
    
    CompositeInvocation getNext() {
        return next;
    }

    void setNext(CompositeInvocation next) {
        this.next = next;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    private static class ResultHandler implements InvocationHandler {
        private Object result;
        private Throwable throwable;

        void setResult(Object result, Throwable throwable) {
            this.result = result;
            this.throwable = throwable;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if (throwable != null) {
                    throw throwable;
                }
                else {
                    return result;
                }
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
        }

    }
}
