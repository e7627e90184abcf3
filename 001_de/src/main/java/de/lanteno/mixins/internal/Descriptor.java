/*
 * Describes one fragment, mixin or interceptor class used with a composite interface. It records
 * the class's methods, decides through accepts which composite methods it handles, and supplies
 * the class to instantiate. That class is the type itself, or a cglib subclass implementing the
 * composite interface when the type is abstract or an InvocationHandler. Generated classes are
 * shared across descriptors through the static cache in CompositeProxyFactory. instantiate
 * registers the callbacks that configureEnhancer declared, in the same index order.
 */
package de.lanteno.mixins.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.base.ClassUtils;
import de.lanteno.base.MethodEquality;
import de.lanteno.mixins.Predicates2;
import de.lanteno.mixins.ValueResolver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

abstract class Descriptor<T> {

    /**
     * True when the type implements java.lang.reflect.InvocationHandler; such types accept every
     * method their filter passes, not only those they declare.
     */
    private boolean invocationHandler;

    /**
     * Methods gathered by ClassUtils from the type's hierarchy up to Object; accepts compares
     * signatures against these.
     */
    private Set<Method> ownMethods;

    protected final Class<?> compositeType;

    protected Class<? extends T> proxyType;

    /**
     * Starts by rejecting only invoke itself. Each Predicates2 predicate is ANDed in front, so
     * with P1 and P2 the filter becomes and(P2, and(P1, notInvoke)).
     */
    Predicate<Method> methodFilter = new NotInvokeFilter(this);

    protected CompositeProxyFactory owner = null;

    @SuppressWarnings("unchecked")
    protected Descriptor(Class<?> compositeType, Class<? extends T> fragmentType) {
        Preconditions.checkNotNull(compositeType, "composite type must not be null");
        Preconditions.checkNotNull(fragmentType, "fragment type must not be null");
        this.compositeType = compositeType;
        this.ownMethods = ClassUtils.getMatchingMethods(ClassUtils.getClassHierarchy(fragmentType, Object.class),
            Predicates.alwaysTrue());
        this.invocationHandler = InvocationHandler.class.isAssignableFrom(fragmentType);
        if (invocationHandler) {
            Predicates2 predicates = fragmentType.getAnnotation(Predicates2.class);
            if (predicates != null) {
                for (Class<? extends Predicate<?>> predicate : predicates.predicates()) {
                    try {
                        // Each predicate class needs an accessible no-argument constructor; any
                        // failure is rethrown unwrapped.
                        methodFilter = Predicates.and(
                            (Predicate<Method>) predicate.newInstance(), methodFilter);
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                }
            }
        }
        Class<? extends T> proxyType;
        // Concrete types that are not handlers are used unchanged; the others get a generated
        // subclass.
        if (invocationHandler || Modifier.isAbstract(fragmentType.getModifiers())) {
            proxyType = createProxyClass(fragmentType);
        } else {
            proxyType = fragmentType;
        }
        this.proxyType = proxyType;
    }

    void setOwner(CompositeProxyFactory owner) {
        this.owner = owner;
    }

    private boolean isInvocationHandler() {
        return invocationHandler;
    }

    Class<? extends T> getProxyType() {
        return proxyType;
    }

    /**
     * Null gives false. An InvocationHandler type without Predicates2 accepts every method except
     * invoke. Any other type accepts only methods whose signature matches one of its own.
     */
    boolean accepts(Method method) {
        if (method == null) {
            return false;
        }
        boolean invocationHandler;
        if (isInvocationHandler()) {
            invocationHandler = methodFilter.apply(method);
        } else {
            invocationHandler = false;
        }
        if (invocationHandler) {
            return true;
        }
        for (Method declaration : ownMethods) {
            if (MethodEquality.sameSignature(method, declaration)) {
                return true;
            }
        }
        return false;
    }

    T instantiate(Object composite, ValueResolver... resolvers) {
        try {
            T instance;
            // Callbacks must be registered before newInstance on the same thread, and in the order
            // given to setCallbackTypes: index 0 is the handler interceptor, index 1 is NoOp.
            if (Enhancer.isEnhanced(proxyType)) {
                Enhancer.registerCallbacks(proxyType, new Callback[] { new InvocationHandlerInterceptor(composite), // 0
                        NoOp.INSTANCE, // 1
                        });
            }
            instance = proxyType.newInstance();
            return instance;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    protected void configureEnhancer(Enhancer enhancer) {
        enhancer.setCallbackTypes(new Class<?>[] { InvocationHandlerInterceptor.class, NoOp.class });
        // ProxyInterceptorFilter picks one of the two callback indices for each method of the
        // generated class.
        enhancer.setCallbackFilter(new ProxyInterceptorFilter(this));
    }

    /**
     * Proxy classes are cached in CompositeProxyFactory.proxyClasses, keyed by fragment type and
     * its loader; a cache hit that implements the composite interface skips generation. A new
     * class extends fragmentType and implements the composite interface.
     */
    private Class<? extends T> createProxyClass(Class<? extends T> fragmentType) {
        ClassLoader cl = fragmentType.getClassLoader();
        ProxyClassKey key = new ProxyClassKey(fragmentType, cl);
        @SuppressWarnings("unchecked")
        Class<? extends T> proxyClass = (Class<? extends T>) CompositeProxyFactory.proxyClasses.get(key);
        // A cached class that does not implement this composite interface is regenerated and
        // replaces the entry, so with one fragment type used by two composites the cache holds the
        // class built last.
        if (proxyClass == null || !compositeType.isAssignableFrom(proxyClass)) {
            final Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(fragmentType);
            enhancer.setInterfaces(new Class[] { compositeType });
            // Parented on the composite's loader so the generated class can see the composite
            // interface.
            enhancer.setClassLoader(new CglibClassLoader(compositeType.getClassLoader()));
            configureEnhancer(enhancer);
            proxyClass = enhancer.createClass();
            CompositeProxyFactory.proxyClasses.put(key, proxyClass);
        }
        return proxyClass;
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }

}
