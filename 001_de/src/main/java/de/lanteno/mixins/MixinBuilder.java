/*
 * Builds instances of a composite interface through a CompositeProxyFactory that holds fragment,
 * mixin and interceptor descriptors. Types come from the withX calls and from the Fragments,
 * DefaultImplementation and Mixins annotations on the interface hierarchy. The factory is created
 * lazily and filled once, on the first create. Any withX call after that discards the factory, so
 * the next create rebuilds it from the full lists. findMixin and getMixins read the mixins back
 * from a created instance through its first cglib callback.
 */
package de.lanteno.mixins;

import com.google.common.base.Preconditions;

import de.lanteno.mixins.binding.DefaultImplementation;
import de.lanteno.mixins.internal.Annotations;
import de.lanteno.mixins.internal.CompositeInterceptor;
import de.lanteno.mixins.internal.CompositeProxyFactory;
import de.lanteno.mixins.internal.FragmentDescriptor;
import de.lanteno.mixins.internal.InterceptorDescriptor;
import de.lanteno.mixins.internal.MixinDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create instances that implement an interface and supports fragments and mixins.
 */
@Deprecated
public class MixinBuilder<T> {

    private final Class<T> type;

    /**
     * Null until the first create, and set back to null by refresh once it is initialized; it is
     * then rebuilt with all registered types on the next create.
     */
    private CompositeProxyFactory proxyFactory;

    /**
     * Types given through withFragments are registered before those named in Fragments
     * annotations; the same order holds for mixins and interceptors.
     */
    List<Class<? extends Fragment>> fragmentTypes = new ArrayList<Class<? extends Fragment>>();
    List<Class<?>> mixinTypes = new ArrayList<Class<?>>();
    List<Class<? extends Mixin>> interceptorTypes = new ArrayList<Class<? extends Mixin>>();

    static Logger logger = LoggerFactory.getLogger(MixinBuilder.class.getName());

    /**
     * Only way to get a builder; null throws NullPointerException, and a class or enum throws
     * IllegalArgumentException naming the type.
     */
    public static <T> MixinBuilder<T> forInterface(Class<T> type) {
        Preconditions.checkNotNull(type, "type must not be null");
        Preconditions.checkArgument(type.isInterface(), type.getName() + " is not an interface");
        return new MixinBuilder<T>(type);
    }

    /**
     * Returns null for objects whose class was not generated by cglib's Enhancer; otherwise
     * returns the first mixin assignable to type, searched in the interceptor's array order. It
     * expects callback 0 to be a CompositeInterceptor.
     */
    public static <T> T findMixin(Object object, Class<T> type) {
        if (!Enhancer.isEnhanced(object.getClass())) {
            return null;
        }
        CompositeInterceptor handler = (CompositeInterceptor) ((Factory) object).getCallback(0);
        for (Object mixin : handler.getMixins()) {
            if (type.isAssignableFrom(mixin.getClass())) {
                return type.cast(mixin);
            }
        }
        return null;
    }

    /**
     * Copies the mixins into a LinkedHashSet, which keeps their order and drops duplicates;
     * objects not generated by Enhancer give an empty set.
     */
    public static Set<Object> getMixins(Object object) {
        if (!Enhancer.isEnhanced(object.getClass())) {
            return Collections.emptySet();
        }
        CompositeInterceptor handler = (CompositeInterceptor) ((Factory) object).getCallback(0);
        return new LinkedHashSet<Object>(Arrays.asList(handler.getMixins()));
    }

    private MixinBuilder(Class<T> type) {
        this.type = type;
    }

    /**
     * Descriptors are added in this order: explicit fragments, annotated fragments, explicit
     * mixins, DefaultImplementation mixins, explicit interceptors, Mixins-annotated interceptors.
     * Checking isInitialized inside the lock means only one thread fills and initializes a given
     * factory; later calls skip straight to create.
     */
    public T create(ValueResolver... resolvers) {
        if (proxyFactory == null) {
            proxyFactory = new CompositeProxyFactory(type);
        }
        synchronized (proxyFactory) {
            if (!proxyFactory.isInitialized()) {

                for (Class<? extends Fragment> fragment : fragmentTypes) {
                    proxyFactory.add(new FragmentDescriptor(type, fragment));
                }

                for (Fragments fragments : Annotations.collectAnnotations(type, Fragments.class)) {
                    for (Class<? extends Fragment> fragment : fragments.fragments()) {
                        proxyFactory.add(new FragmentDescriptor(type, fragment));
                    }
                }

                for (Class<?> mixin : mixinTypes) {
                    proxyFactory.add(new MixinDescriptor(type, mixin));
                }

                for (DefaultImplementation mixinAnnotation : Annotations.collectAnnotations(type, DefaultImplementation.class)) {
                    for (Class<?> mixin : mixinAnnotation.mixins()) {
                        proxyFactory.add(new MixinDescriptor(type, mixin));
                    }
                }

                for (Class<? extends Mixin> interceptor : interceptorTypes) {
                    // Mixin subclasses become InterceptorDescriptors, so they act as side-effects
                    // rather than as implementations.
                    proxyFactory.add(new InterceptorDescriptor(type, interceptor));
                }

                for (Mixins interceptors : Annotations.collectAnnotations(type, Mixins.class)) {
                    for (Class<? extends Mixin> interceptor : interceptors.mixins()) {
                        proxyFactory.add(new InterceptorDescriptor(type, interceptor));
                    }
                }

                proxyFactory.initialize();

            }
        }
        // The resolvers are used for this instance only; the factory and its descriptors are
        // shared by all instances.
        return type.cast(proxyFactory.create(resolvers));
    }

    public MixinBuilder<T> withMixins(Class<? extends Object>... mixinTypes) {
        // refresh must follow every change to a list, or an initialized factory would keep
        // building instances without the new types.
        this.mixinTypes.addAll(Arrays.asList(mixinTypes));
        refresh();
        return this;
    }

    public MixinBuilder<T> withFragments(Class<? extends Fragment>... fragmentTypes) {
        this.fragmentTypes.addAll(Arrays.asList(fragmentTypes));
        refresh();
        return this;
    }

    public MixinBuilder<T> withInterceptors(Class<? extends Mixin>... interceptorTypes) {
        this.interceptorTypes.addAll(Arrays.asList(interceptorTypes));
        refresh();
        return this;
    }

    /**
     * An uninitialized factory is kept, because create will still add every list to it before
     * initializing.
     */
    private void refresh() {
        if (proxyFactory == null) {
            return;
        }
        if (proxyFactory.isInitialized()) {
            proxyFactory = null;
        }
    }
}
