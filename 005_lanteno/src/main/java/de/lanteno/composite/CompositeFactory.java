/*
 * Produces composite objects for a target class by subclassing it with cglib and routing each
 * public, non-final method to a per-method dispatcher. The constructor creates or reuses a cached
 * proxy class per target type and class loader. Concerns, mixins and side effects are added next,
 * then build runs once to choose a mixin and the applicable concerns and side effects for every
 * method, and only then is newInstance used. newInstance registers a fresh interceptor,
 * instantiates the proxy, creates one instance per mixin, injects them, hands them to the
 * interceptor and finally initializes those that are Initializable.
 */
package de.lanteno.composite;

import com.google.common.collect.Lists;

import de.lanteno.base.Initializable;
import de.lanteno.composite.CompositeArg;
import de.lanteno.composite.mixins.ObjectMethodsMixin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

public class CompositeFactory {
    private final Class targetType;
    private List<Concern> concerns = new ArrayList<>();
    private List<Mixin> mixins = new ArrayList<>();
    private List<SideEffect> sideEffects = new ArrayList<>();
    private Class proxyClass;
    /**
     * Maps each dispatched method to its slot in handlers; filled by build and read by handlerFor.
     */
    private Map<Method, Integer> methodIndexes;
    /**
     * One dispatcher per slot: target methods first, then ObjectMethodsMixin.METHODS.
     */
    private MethodDispatch[] handlers;
    private boolean built;
    /**
     * Shared by all factories, so a second factory for the same type and loader reuses the
     * generated class instead of generating another.
     */
    static Map<ProxyCacheKey, Class> proxyClassCache = new ConcurrentHashMap<>();

    public CompositeFactory(Class targetType) {
        this.targetType = targetType;
        ClassLoader loader = targetType.getClassLoader();
        // A new key is built for both the lookup and the put, so a cache hit depends on
        // ProxyCacheKey value equality, not identity.
        proxyClass = proxyClassCache.get(new ProxyCacheKey(targetType, loader));
        if (proxyClass == null) {
            Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(targetType);
            enhancer.setClassLoader(new ProxyClassLoader(loader));
            // Index 0 intercepts and index 1 passes straight to the superclass;
            // ProxyCallbackFilter picks the index per method, and the callback array registered in
            // newInstance must keep this same order.
            enhancer.setCallbackTypes(new Class[] { CompositeInterceptor.class, NoOp.class });
            enhancer.setCallbackFilter(new ProxyCallbackFilter(this));
            proxyClass = enhancer.createClass();
            proxyClassCache.put(new ProxyCacheKey(targetType, loader), proxyClass);
        }
    }

    /**
     * Each add method rejects calls after build, attaches the element to this factory and appends
     * it, and insertion order later decides which mixin serves a method.
     */
    public void addConcern(Concern concern) {
        if (isBuilt()) {
            throw new IllegalStateException("cannot add concerns to a composite object that has already been build");
        }
        concern.attach(this);
        concerns.add(concern);
    }

    public void addMixin(Mixin mixin) {
        if (isBuilt()) {
            throw new IllegalStateException("cannot add mixins to a composite object that has already been build");
        }
        mixin.attach(this);
        mixins.add(mixin);
    }

    public void addSideEffect(SideEffect sideEffect) {
        if (isBuilt()) {
            throw new IllegalStateException("cannot add side-effects to a composite object that has already been build");
        }
        sideEffect.attach(this);
        sideEffects.add(sideEffect);
    }

    Class getTargetType() {
        return targetType;
    }

    @SuppressWarnings("unchecked")
    public void build() {
    	try {
	        if (isBuilt()) {
	            throw new IllegalStateException("cannot build a composite object more than once");
	        }
	        // Set before any work, so a build that fails partway still counts as built and cannot
	        // be retried.
	        built = true;
	        // Appended last, so mixins added earlier take precedence for any method they
	        // implement, and ObjectMethodsMixin is the fallback.
	        mixins.add(new Mixin(targetType, ObjectMethodsMixin.class));
	        Method[] methods = targetType.getMethods();
	        List<Method> methodList = Lists.newArrayList(methods);

	        // Skip the default forEachRemaining method declared by java.util.Iterator.
	        for (Iterator<Method> iter = methodList.iterator(); iter.hasNext(); ) {
	        	Method m = iter.next();
	        	if ("forEachRemaining".equals(m.getName()) && Iterator.class.equals(m.getDeclaringClass())) {
	        		iter.remove();
	        		// The array is rebuilt only when a match was removed; otherwise the original
	        		// getMethods array is used as is.
	        		methods = methodList.toArray(new Method[0]);
	        		break;
	        	} 
	        }
	        
	        methodIndexes = new ConcurrentHashMap<>();
	        // Slot layout example: 10 target methods and 3 ObjectMethodsMixin methods give 13
	        // slots, with METHODS[0] at slot 10.
	        handlers = new MethodDispatch[methods.length + ObjectMethodsMixin.METHODS.length];
	        for (int i = 0; i < methods.length + ObjectMethodsMixin.METHODS.length; i++) {
	            Method m = i < methods.length ? methods[i] : ObjectMethodsMixin.METHODS[i - methods.length];
	            Mixin mixin = null;
	            // The first mixin in insertion order that implements m wins.
	            for (Mixin candidate : mixins) {
	                if (candidate.implementsMethod(m)) {
	                    mixin = candidate;
	                    break;
	                }
	            }
	            // A method that no mixin implements aborts the whole build; the checked
	            // InstantiationException escapes through sneakyThrow.
	            if (mixin == null) {
	                throw new InstantiationException(
	                        String.format("Error instantiating '%s'. None of the available mixins is implementing '%s'. Available mixins are [%s]",
	                                targetType, m, mixins));
	            }
	            List<Concern> concernsToConcat = new ArrayList<>();
	            for (Concern concern : concerns) {
	                if (concern.appliesTo(m)) {
	                    concernsToConcat.add(concern);
	                }
	            }
	            List<SideEffect> sideEffectsToConcat = new ArrayList<>();
	            for (SideEffect sideEffect : sideEffects) {
	                if (sideEffect.appliesTo(m)) {
                        sideEffectsToConcat.add(sideEffect);
	                }
	            }
	            // Records the slot for handlerFor; if the same method appears in both ranges, the
	            // later slot is the one recorded.
	            methodIndexes.put(m, i);
	            handlers[i] = new MethodDispatch(this, i, mixin, concernsToConcat, sideEffectsToConcat);
	        }
        } catch (Throwable ex) {
            // Rethrows any throwable, checked ones included, without wrapping it or declaring it.
            throw sneakyThrow(ex);
    	}
    }

    public boolean isBuilt() {
        return built;
    }

    public Object newInstance(CompositeArg... args) {
    	try {
	        CompositeInterceptor interceptor = new CompositeInterceptor(this);
	        // cglib binds these callbacks to the next instantiation of proxyClass on the current
	        // thread, and their order matches setCallbackTypes.
	        Enhancer.registerCallbacks(proxyClass, new Callback[] { interceptor, NoOp.INSTANCE });
	        Object composite = proxyClass.newInstance();
	        // Injection happens only after construction, so the target's constructor runs before
	        // any mixin instance exists.
	        injectMembers(composite, interceptor, args);
	        return composite;
    	} catch (Throwable ex) {
            throw sneakyThrow(ex);
    	}
    }

    MethodDispatch handlerFor(Method method) {
        // Unboxing fails with NullPointerException for a method that build did not index, or when
        // build has not run.
        return handlers[methodIndexes.get(method)];
    }

    private void injectMembers(Object composite, CompositeInterceptor interceptor, CompositeArg... args) throws IOException, IllegalAccessException,
            InterruptedException, InvocationTargetException {
        // first instantiate all involved mixin instances, one per mixin
        Object[] mixinInstances = new Object[handlers.length];
        // Each mixin maps to one shared instance, even when it serves many slots, and creation
        // order also sets the order of injection and initialization.
        Map<Mixin, Object> instanceCache = new LinkedHashMap<>();
        for (int i = 0; i < handlers.length; i++) {
            Mixin key = handlers[i].getMixin();
            Object instance = instanceCache.get(key);
            if (instance == null) {
                // Each mixin's instance is created with the composite and the caller's args.
                instance = key.createInstance(composite, args);
                instanceCache.put(key, instance);
            }
            mixinInstances[i] = instance;
        }

        // now inject fields
        List<CompositeArg> fieldCompositeArgs = new ArrayList<>();
        fieldCompositeArgs.addAll(Arrays.asList(args));
        // SelfMixin is offered as an extra argument source after the caller's args.
        fieldCompositeArgs.add(new SelfMixin(this, composite, instanceCache));
        Set<Map.Entry<Mixin, Object>> entrySet = instanceCache.entrySet();
        for (Map.Entry<Mixin, Object> entry : entrySet) {
            Mixin key = entry.getKey();
            Object instance = entry.getValue();

            for (MemberInjection injection : key.getInjections()) {
                Object[] arguments = injection.resolveArguments(fieldCompositeArgs.toArray(new CompositeArg[fieldCompositeArgs.size()]));
                if (injection.getMember() instanceof Field) {
                    Object value = arguments[0];
                    // A null resolved value leaves the field unchanged instead of clearing it.
                    if (value != null) {
                        ((Field) injection.getMember()).set(instance, value);
                    }
                } else if (injection.getMember() instanceof Method) {
                    ((Method) injection.getMember()).invoke(instance, arguments);
                }
            }
        }

        // The interceptor receives the instances only after all injection, and initialize runs
        // afterwards, so calls made through the composite during initialize reach injected mixin
        // instances.
        interceptor.setMixinInstances(mixinInstances);

        for (Map.Entry<Mixin, Object> entry : entrySet) {
            Object instance = entry.getValue();
            if (instance instanceof Initializable) {
                ((Initializable) instance).initialize();
            }
        }
    }

    /**
     * Returns the first mixin, in insertion order, whose implementation class is type or a subtype
     * of it, or null when none matches; after build the ObjectMethodsMixin entry is also a
     * candidate.
     */
    Mixin findMixin(Class<?> type) {
        for (Mixin m : mixins) {
            if (type.isAssignableFrom(m.getImplementationClass())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Erasure makes the cast unchecked, so the original throwable is thrown unchanged; the return
     * type only lets callers write throw sneakyThrow(ex).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
