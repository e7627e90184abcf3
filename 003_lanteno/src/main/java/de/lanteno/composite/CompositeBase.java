/*
 * Shared base for composite parts. It records every method in an implementation's class hierarchy
 * and decides which composite methods the part answers. When the implementation is abstract or an
 * InvocationHandler, it swaps in a cached cglib subclass that also implements the composite
 * interface. createInstance registers a CompositeInterceptor for the container before
 * instantiating, so intercepted calls reach invoke with that container as the target.
 * matchesMethod and the callback filter share methodFilter.
 */
package de.lanteno.composite;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.lanteno.base.ClassUtils;
import de.lanteno.base.MethodEquality;
import de.lanteno.inject2.FilteredBy;
import de.lanteno.inject2.Resolver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

abstract class CompositeBase<ScanType> {
    protected final Class<?> compositeType;
    protected Class<? extends ScanType> implType;
    private boolean handlesInvocations;
    private Set<Method> fragmentMethods;
    /**
     * The default filter passes every method except one with the signature of
     * InvocationHandler.invoke, so a handler never routes its own invoke back into itself.
     */
    private Predicate<Method> methodFilter = new Predicate<Method>() {
        Method invokeMethod;

        {
            try {
                invokeMethod = InvocationHandler.class.getMethod("invoke", Object.class, Method.class,
                        Object[].class);
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
        }

        public boolean matches(Method method) {
            return !MethodEquality.sameSignature(method, invokeMethod);
        }

        @Override
        public boolean apply(Method method) {
            return matches(method);
        }
    };
    protected Composite owner;
    
    protected CompositeBase(Class<?> compositeType, Class<? extends ScanType> implType) {
        Preconditions.checkNotNull(compositeType, "composite type must not be null");
        Preconditions.checkNotNull(implType, "fragment type must not be null");
        
        this.compositeType = compositeType;

        // Collected from implType up to Object with no filtering; matchesMethod compares against
        // this set by signature.
        this.fragmentMethods = ClassUtils.getMatchingMethods(ClassUtils.getClassHierarchy(implType, Object.class), Predicates.alwaysTrue());
        this.handlesInvocations = InvocationHandler.class.isAssignableFrom(implType);
        
        if (handlesInvocations) {
            FilteredBy fa = implType.getAnnotation(FilteredBy.class);
            if (fa != null) {
                // Each FilteredBy predicate is built with its no-arg constructor and AND-ed onto
                // the current filter, so a method must pass all of them plus the invoke exclusion;
                // instantiation failures propagate unchecked.
                for (Class<? extends Predicate> pc : fa.predicates()) {
                    try {
                        methodFilter = Predicates.and(pc.newInstance(), methodFilter);
                    }
                    catch (Throwable t) {
                        throw rethrow(t);
                    }
                }
            }
        }
        
        Class<? extends ScanType> assembledImpl = implType;
        
        // Concrete non-handlers are used as they are; abstract classes need a generated subclass
        // to be instantiable, and handlers need one so calls reach invoke.
        if (handlesInvocations || Modifier.isAbstract(implType.getModifiers())) {
            assembledImpl = createProxyClass(implType);
        }
        
        this.implType = assembledImpl;
    }
    
    void setOwner(Composite owner) {
        this.owner = owner;
    }
    
    private boolean isHandler() {
        return handlesInvocations;
    }
    
    Class<? extends ScanType> getImplType() {
        return implType;
    }
    
    /**
     * A handler claims any method its filter passes. Otherwise the method must share a signature
     * with one of fragmentMethods, so a handler whose filter rejects foo() still matches foo() if
     * its hierarchy declares it.
     */
    boolean matchesMethod(Method method) {
        if (method == null) {
            return false;
        }
        
        if (isHandler() && methodFilter.apply(method)) {
            return true;
        }
        else {
            // TODO use Set here
            for (Method fragMethod : fragmentMethods) {
                if (MethodEquality.sameSignature(method, fragMethod)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    ScanType createInstance(Object container, Resolver... arg) {
        try {
            // Only generated classes take callbacks, and their order must match configureEnhancer:
            // the interceptor at index 0 and NoOp at index 1.
            if (Enhancer.isEnhanced(implType)) {
                Enhancer.registerCallbacks(implType, new Callback[] { new CompositeInterceptor(container), NoOp.INSTANCE });
            }
            return implType.newInstance();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    protected void configureEnhancer(Enhancer e) {
        e.setCallbackTypes(new Class[] { CompositeInterceptor.class, NoOp.class });
        e.setCallbackFilter(new CallbackFilter() {
            @Override
            public int accept(Method m) {
                if (!Modifier.isFinal(m.getModifiers())) {
                    if (isHandler()) {
                        if (methodFilter.apply(m)) {
                            return 0;
                        }
                        else {
                            return 1;
                        }
                    }
                    else {
                        return 1;
                    }
                }
                return 1;
            }
        });
    }
    
    /**
     * Proxy classes are cached per base type, class loader and composite interface, so each is
     * generated once.
     */
    private Class<? extends ScanType> createProxyClass(Class<? extends ScanType> baseType) {
        ClassLoader cl = baseType.getClassLoader();
        // The key includes the composite interface, so one implementation used for two composite
        // interfaces yields two distinct generated classes.
        Composite.ProxyKey key = new Composite.ProxyKey(baseType, cl, compositeType);
        
        @SuppressWarnings("unchecked") 
        Class<? extends ScanType> proxyClass = (Class<? extends ScanType>) Composite.proxyCache.get(key);
        
        if (proxyClass == null) {
            Enhancer e = new Enhancer();
            e.setSuperclass(baseType);
            e.setInterfaces(new Class[] { compositeType });
            
            e.setClassLoader(new CglibClassLoader(compositeType.getClassLoader()));
            
            configureEnhancer(e);

            proxyClass = e.createClass();
            
            Composite.proxyCache.put(key, proxyClass);
        }
        
        return proxyClass;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
    protected static class CompositeInterceptor implements MethodInterceptor {
        private final Object target;
        
        CompositeInterceptor(Object target) {
            Preconditions.checkNotNull(target);
            this.target = target;
        }

        @Override
        public Object intercept(Object obj, Method m, Object[] args, MethodProxy proxy) {
            try {
                // Passes the container rather than obj as invoke's first argument, so the handler
                // sees the composite container instead of itself.
                return ((InvocationHandler) obj).invoke(target, m, args);
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }
}
