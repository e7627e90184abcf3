/*
 * Builds objects whose public methods are routed through CGLIB to mixin implementations, with
 * matching concerns and side effects attached per method. The constructor obtains a generated
 * subclass of the type, cached by type and class loader. addConcern, addMixin and addSideEffect
 * collect fragments until build, which must run once before create and freezes the lists. build
 * numbers every method and stores a MethodBinding at that index. create registers a fresh
 * CompositeInterceptor, instantiates the subclass and populates one instance per distinct mixin,
 * which the interceptor then looks up by the same numbers.
 */
package de.lanteno.composite;

import com.google.common.collect.Lists;

import de.lanteno.base.ThrowingAction;
import de.lanteno.inject2.Resolver;
import de.lanteno.proxy.ObjectMethodHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Composite {

    private final Class type;

    /**
     * Fragments in the order added; build picks the first matching mixin for a method but keeps
     * every matching concern and side effect, in this order.
     */
    private List<FragmentComposite> concerns = new ArrayList<>();
    private List<Mixin> mixins = new ArrayList<>();
    private List<SideEffect> sideEffects = new ArrayList<>();

    private Class enhancedClass;

    /**
     * Maps each method seen by build to its index in handlers and in the interceptor's instances
     * array; an equal Method met later overwrites the earlier index.
     */
    private Map<Method,Integer> methodIndices;
    private MethodBinding[] handlers;

    /**
     * Set at the very start of build, so the add methods and a second build fail from then on,
     * even if build itself throws.
     */
    private boolean built;

    /**
     * One generated class per type, class loader and composite interface, shared by every
     * Composite built for that key; a Composite's own classes have no interface.
     */
    static Map<ProxyKey, Class> proxyCache = new ConcurrentHashMap<>();

    /**
     * Cache key compared by type, loader and optional interface; equals accepts only exact
     * ProxyKey instances, not subclasses.
     */
    static class ProxyKey {

        Class type;
        ClassLoader loader;
        Class iface;

        ProxyKey(final Class type, final ClassLoader loader) {
            this(type, loader, null);
        }

        ProxyKey(final Class type, final ClassLoader loader, final Class iface) {
            this.type = type;
            this.loader = loader;
            this.iface = iface;
        }

        @Override
        public boolean equals(final Object o) {

            if (!ProxyKey.class.equals(o.getClass())) {
                return false;
            }
            final ProxyKey other = (ProxyKey)o;
            return loader.equals(other.loader) && type.equals(other.type) && Objects.equals(iface, other.iface);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares.
            return loader.hashCode()+ (31 * type.hashCode()) + (961 * Objects.hashCode(iface));
        }
    }

    public Composite(final Class type) {

        this.type = type;
        final ClassLoader classLoader = type.getClassLoader();
        // Reuses a class already generated for this type and loader, so building many Composites
        // of one type defines the subclass only once.
        enhancedClass = proxyCache.get(new ProxyKey(type, classLoader));
        if (enhancedClass == null) {

            final Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(type);
            // The generated class is defined through a CglibClassLoader wrapping the type's own
            // loader.
            enhancer.setClassLoader(new CglibClassLoader(classLoader));
            // Callback index 0 is the interceptor and 1 is NoOp; the filter below and the callback
            // array in create must keep this order.
            enhancer.setCallbackTypes(new Class[] { CompositeInterceptor.class, NoOp.class });
            // final and non-public methods go to NoOp, all others to the interceptor
            enhancer.setCallbackFilter(new CallbackFilter() {
                @Override
                public int accept(final Method method) {

                    if (Modifier.isFinal(method.getModifiers())) {
                        return 1;
                    }
                    if (!Modifier.isPublic(method.getModifiers())) {
                        return 1;
                    }
                    return 0;
                }
            });
            enhancedClass = enhancer.createClass();
            proxyCache.put(new ProxyKey(type, classLoader), enhancedClass);
        }
    }

    public void addConcern(final FragmentComposite concern) {

        if (isBuilt()) {
            throw new IllegalStateException("cannot add concerns to a composite object that has already been build");
        }

        // The concern learns its owning composite before build matches it to methods.
        concern.setOwner(this);

        concerns.add(concern);
    }

    public void addMixin(final Mixin mixin) {

        if (isBuilt()) {
            throw new IllegalStateException("cannot add mixins to a composite object that has already been build");
        }

        mixin.setOwner(this);

        mixins.add(mixin);
    }

    public void addSideEffect(final SideEffect sideEffect) {

        if (isBuilt()) {
            throw new IllegalStateException("cannot add side-effects to a composite object that has already been build");
        }

        sideEffect.setOwner(this);

        sideEffects.add(sideEffect);
    }

    Class getType() {
        return type;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void build() {

        if (isBuilt()) {
            throw new IllegalStateException("cannot build a composite object more than once");
        }
        built = true;

        // fallback mixin for the object methods appended after the type's own methods
        mixins.add(new Mixin(type, ObjectMethodHandler.class));

        // skip Iterator.forEachRemaining
        Method[] methods = type.getMethods();
        // Removes only the first forEachRemaining declared by Iterator and then stops; when there
        // is none, methods stays exactly as getMethods returned it.
        final List<Method> list = Lists.newArrayList(methods);
        for (final Iterator<Method> i = list.iterator(); i.hasNext();) {
            final Method method = i.next();
            if ("forEachRemaining".equals(method.getName()) && Iterator.class.equals(method.getDeclaringClass())) {
                i.remove();
                methods = list.toArray(new Method[0]);
                break;
            }
        }

        methodIndices = new ConcurrentHashMap<>();
        // Slots 0 to n-1 hold the type's methods and the rest the object methods; e.g. 5 type
        // methods and 3 object methods give 8 slots, with objectMethods[0] at index 5.
        handlers = new MethodBinding[methods.length + ObjectMethodHandler.objectMethods.length];
        for(int i=0; i < methods.length + ObjectMethodHandler.objectMethods.length; i++) {

            final Method method = i < methods.length ? methods[i] : ObjectMethodHandler.objectMethods[i - methods.length];

            // The first matching mixin in add order wins, so mixins added by the caller take
            // precedence over the ObjectMethodHandler fallback appended last.
            Mixin mixin = null;
            for (final Mixin next : mixins) {
                if (next.matchesMethod(method)) {
                    mixin = next;
                    break;
                }
            }

            if (mixin == null) {
                // InstantiationException is checked; @SneakyThrows lets build throw it without
                // declaring it.
                throw new InstantiationException(String.format("Error instantiating '%s'. None of the available mixins is implementing '%s'. Available mixins are [%s]", this.type, method, mixins));
            }

            // Every matching concern and side effect is kept, in the order they were added.
            final List<FragmentComposite> concerns = new ArrayList<>();
            for (FragmentComposite concern : this.concerns) {
                if (concern.matchesMethod(method)) {
                    concerns.add(concern);
                }
            }

            final List<SideEffect> sideEffects = new ArrayList<>();
            for (SideEffect sideEffect : this.sideEffects) {
                if (sideEffect.matchesMethod(method)) {
                    sideEffects.add(sideEffect);
                }
            }
            methodIndices.put(method, i);
            handlers[i] = new MethodBinding(this, i, mixin, concerns, sideEffects);
        }
    }

    public boolean isBuilt() {
        return built;
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public Object create(Resolver... resolvers) {

        // Each created object gets its own interceptor, but all of them share this Composite's
        // handlers.
        final CompositeInterceptor interceptor = new CompositeInterceptor(this);
        // registerCallbacks binds callbacks for the current thread to the next instances of the
        // class, so it must directly precede newInstance on the same thread.
        Enhancer.registerCallbacks(enhancedClass, new Callback[] { interceptor, NoOp.INSTANCE });
        // Public non-final methods called from the type's constructor reach the interceptor before
        // populate has run and fail there with "mixins not set".
        final Object target = enhancedClass.newInstance();

        populate(target, interceptor, resolvers);

        return target;
    }

    MethodBinding handlerFor(Method method) {
        // Only methods recorded by build have an index here.
        return handlers[methodIndices.get(method)];
    }

    private void populate(Object target, CompositeInterceptor interceptor, Resolver... resolvers) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException {

        // Parallel to handlers: instances[i] is the object serving handlers[i].
        Object[] instances = new Object[handlers.length];

        // One instance per distinct mixin, in first-use order; e.g. handlers served by A, A, B
        // yield instances [a, a, b], and createInstance runs twice.
        final Map<Mixin,Object> mixinInstances = new LinkedHashMap<Mixin,Object>();
        for (int i = 0; i < handlers.length; i++) {

            Mixin mixin = handlers[i].getMixin();
            Object instance = mixinInstances.get(mixin);
            if (instance == null) {
                instance = mixin.createInstance(target, resolvers);
                mixinInstances.put(mixin, instance);
            }
            instances[i] = instance;
        }

        List<Resolver> list = new ArrayList<>();
        list.addAll(Arrays.asList(resolvers));
        // The caller's resolvers are asked first; the CompositeResolver, which supplies the
        // composite itself and sibling mixin instances, is tried last.
        list.add(new CompositeResolver(this, target, mixinInstances));

        Set<Map.Entry<Mixin, Object>> entries = mixinInstances.entrySet();

        for (Map.Entry<Mixin,Object> entry : entries) {
            Mixin mixin = entry.getKey();
            Object instance = entry.getValue();

            // Injection starts only after every mixin instance exists, so one mixin can receive
            // another.
            for (InjectionTarget injectionTarget : mixin.getMembers()) {

                Object[] arguments = injectionTarget.resolveArguments(list.toArray(new Resolver[list.size()]));

                if (injectionTarget.getMember() instanceof Field) {
                    Object arg = arguments[0];
                    // A null field argument, possible only for optional sites, leaves the field's
                    // current value; methods are invoked even with null arguments.
                    if (arg != null) {
                        ((Field)injectionTarget.getMember()).set(instance, arg);
                    }
                } else if (injectionTarget.getMember() instanceof Method) {
                    ((Method)injectionTarget.getMember()).invoke(instance, arguments);
                }
            }
        }

        // Instances are published only after injection, so calls through the target before this
        // point fail in intercept.
        interceptor.setInstances(instances);

        // ThrowingAction mixins run last, once the target is fully wired and can be called.
        for (Map.Entry<Mixin,Object> entry : entries) {
            Object instance = entry.getValue();
            if (instance instanceof ThrowingAction) {
                ((ThrowingAction)instance).execute();
            }
        }
    }

    /**
     * Returns the first mixin in add order whose implementation type is implType or a subtype, or
     * null; after build the ObjectMethodHandler fallback is checked last.
     */
    Mixin mixinFor(final Class<?> implType) {

        for (Mixin mixin : mixins) {
            if (implType.isAssignableFrom(mixin.getImplType())) {
                return mixin;
            }
        }
        return null;
    }

    /**
     * Per-object callback for public non-final methods: it looks up the method's binding and runs
     * it against this object's mixin instances.
     */
    public static class CompositeInterceptor implements MethodInterceptor {

        private static Logger log = LoggerFactory.getLogger(CompositeInterceptor.class.getName());

        private final Composite composite;

        private Object[] instances;

        public CompositeInterceptor(final Composite composite) {
            this.composite = composite;
        }

        void setInstances(final Object[] instances) {
            this.instances = instances;
        }

        public Object[] getInstances() {
            return instances;
        }

        @Override
        public Object intercept(final Object o, final Method method, final Object[] args, final MethodProxy proxy) {

            if (instances == null) {
                throw new IllegalStateException("mixins not set");
            }

            if (log.isDebugEnabled()) {
                log.debug("invoking {} on enhanced instance of type {}", method.getName(), o.getClass().getName());
            }

            // An invocation is borrowed from the binding for this target and returned in the
            // finally block, even when the call throws, so later calls can reuse it; a new one is
            // made when none is available.
            final MethodBinding binding = composite.handlerFor(method);
            CompositeInvocation invocation = binding.pop(o);
            if (invocation == null) {
                invocation = new CompositeInvocation(binding, composite);
            }
            try {
                return invocation.intercept(method, proxy, args, instances);
            }

            finally {
                binding.push(invocation);
            }
        }
    }

}
