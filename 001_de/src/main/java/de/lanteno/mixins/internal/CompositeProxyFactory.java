package de.lanteno.mixins.internal;

import com.google.common.base.Preconditions;

import de.lanteno.mixins.ValueResolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;

/**
 * Builds composite objects: a generated class that implements the composite interface and hands
 * each call to the first mixin that implements the method, through the fragments that accept it,
 * followed by the side effects that accept it. Descriptors are added first, then initialize()
 * generates the class once; create() makes instances.
 */
public class CompositeProxyFactory {

    /**
     * Generated fragment and mixin subclasses, shared by all factories.
     */
    static final Map<ProxyClassKey, Class<?>> proxyClasses = new ConcurrentHashMap<>();

    private final Class<?> compositeType;

    private final List<FragmentDescriptor> fragments = new ArrayList<>();

    private final List<MixinDescriptor> mixins = new ArrayList<>();

    private final List<InterceptorDescriptor> interceptors = new ArrayList<>();

    private final Map<Method, InvocationContext> contexts = new ConcurrentHashMap<>();

    private Class<?> proxyClass;

    public CompositeProxyFactory(Class<?> compositeType) {
        Preconditions.checkArgument(compositeType.isInterface(), compositeType.getName() + " is not an interface");
        this.compositeType = compositeType;
    }

    public Class<?> getCompositeType() {
        return compositeType;
    }

    public void add(FragmentDescriptor descriptor) {
        checkNotInitialized();
        descriptor.setOwner(this);
        fragments.add(descriptor);
    }

    public void add(MixinDescriptor descriptor) {
        checkNotInitialized();
        descriptor.setOwner(this);
        mixins.add(descriptor);
    }

    public void add(InterceptorDescriptor descriptor) {
        checkNotInitialized();
        descriptor.setOwner(this);
        interceptors.add(descriptor);
    }

    public synchronized boolean isInitialized() {
        return proxyClass != null;
    }

    /**
     * Generates the composite class; the descriptors cannot change afterwards.
     */
    public synchronized void initialize() {
        checkNotInitialized();
        Enhancer enhancer = new Enhancer();
        enhancer.setInterfaces(new Class<?>[] { compositeType });
        enhancer.setClassLoader(new CglibClassLoader(compositeType.getClassLoader()));
        enhancer.setCallbackType(CompositeInterceptor.class);
        proxyClass = enhancer.createClass();
    }

    /**
     * A new composite with its own mixin instances. Each mixin gets the composite for its handler
     * calls; its constructor, field and method injection points are resolved by the resolvers.
     */
    public Object create(ValueResolver... resolvers) {
        Preconditions.checkState(isInitialized(), "factory of %s is not initialized", compositeType.getName());
        Object[] instances = new Object[mixins.size()];
        Object composite;
        try {
            synchronized (proxyClass) {
                Enhancer.registerCallbacks(proxyClass, new Callback[] { new CompositeInterceptor(this, instances) });
                try {
                    composite = proxyClass.getDeclaredConstructor().newInstance();
                } finally {
                    Enhancer.registerCallbacks(proxyClass, null);
                }
            }
            for (int i = 0; i < instances.length; i++) {
                MixinDescriptor descriptor = mixins.get(i);
                instances[i] = descriptor.instantiate(composite, resolvers);
                for (InjectionTarget target : descriptor.getInjectionPoints()) {
                    target.inject(instances[i], resolvers);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create composite " + compositeType.getName(), e);
        }
        return composite;
    }

    /**
     * The call context of a method: the first mixin that accepts it, and the fragments and side
     * effects that accept it; null when no mixin accepts the method.
     */
    InvocationContext contextFor(Method method) {
        InvocationContext context = contexts.get(method);
        if (context == null) {
            for (int i = 0; i < mixins.size() && context == null; i++) {
                if (mixins.get(i).accepts(method)) {
                    context = new InvocationContext(this, i, mixins.get(i),
                            fragments.stream().filter(f -> f.accepts(method)).collect(Collectors.toList()),
                            interceptors.stream().filter(s -> s.accepts(method)).collect(Collectors.toList()));
                }
            }
            if (context == null) {
                return null;
            }
            InvocationContext existing = contexts.putIfAbsent(method, context);
            if (existing != null) {
                context = existing;
            }
        }
        return context;
    }

    private void checkNotInitialized() {
        Preconditions.checkState(!isInitialized(), "factory of %s is already initialized", compositeType.getName());
    }
}
