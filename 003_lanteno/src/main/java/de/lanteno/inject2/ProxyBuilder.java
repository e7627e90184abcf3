/*
 * Builds cglib-backed composite proxies for one interface. Callers register advisor, injection and
 * mixin classes through the add methods. create merges those lists with the classes named by
 * AdvisedBy, Delegate and MixedInBy annotations on the interface, builds one Composite, and then
 * asks that Composite for a new instance on each call. Adding classes after a build drops the
 * built Composite, so the next create rebuilds it. The static helpers read the instances held by a
 * proxy's first callback.
 */
package de.lanteno.inject2;

import com.google.common.base.Preconditions;

import de.lanteno.composite.AnnotationUtils;
import de.lanteno.composite.Composite;
import de.lanteno.composite.FragmentComposite;
import de.lanteno.composite.SideEffect;
import de.lanteno.proxy.Delegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ProxyBuilder<T> {

    /**
     * The interface every created proxy implements; forInterface has already checked that it is
     * non-null and is an interface.
     */
    private final Class<T> type;

    /**
     * Created lazily by create and reused by later calls, so the build runs once per
     * configuration; invalidate clears it once it has been built.
     */
    private Composite dispatcher;
    /**
     * Filled by the add methods in call order. Duplicates are kept, so a class added twice is
     * registered twice.
     */
    List<Class<? extends ValueHolder>> advisorTypes = new ArrayList<Class<? extends ValueHolder>>();
    List<Class<?>> injectionTypes = new ArrayList<Class<?>>();
    List<Class<? extends Mixin>> mixinTypes = new ArrayList<Class<? extends Mixin>>();

    static Logger log = LoggerFactory.getLogger(ProxyBuilder.class.getName());

    /**
     * Rejects bad input up front: forInterface(String.class) throws IllegalArgumentException with
     * the message "java.lang.String is not an interface".
     */
    public static <T> ProxyBuilder<T> forInterface(final Class<T> type) {
        Preconditions.checkNotNull(type, "type must not be null");
        Preconditions.checkArgument(type.isInterface(), type.getName() + " is not an interface");
        return new ProxyBuilder<T>(type);
    }

    /**
     * Returns first instance in a composite proxy that is assignable to the given type.
     */
    public static <T> T findInstance(final Object proxy, final Class<T> type) {
        // An object that cglib did not generate has no composite callbacks, so the search ends
        // with null.
        if (!Enhancer.isEnhanced(proxy.getClass())) {
            return null;
        }
        // Callback 0 of an enhanced object is cast to CompositeInterceptor; an enhanced class with
        // a different first callback throws ClassCastException here.
        final Composite.CompositeInterceptor interceptor = (Composite.CompositeInterceptor) ((Factory) proxy).getCallback(0);
        final Object[] instances = interceptor.getInstances();
        // Scans the instances in the interceptor's order, so when two instances are assignable to
        // type, the earlier one is returned.
        for (final Object instance : instances) {
            if (type.isAssignableFrom(instance.getClass())) {
                return type.cast(instance);
            }
        }
        return null;
    }

    public static Set<Object> allInstances(final Object proxy) {
        if (!Enhancer.isEnhanced(proxy.getClass())) {
            return Collections.emptySet();
        }
        final Composite.CompositeInterceptor interceptor = (Composite.CompositeInterceptor) ((Factory) proxy).getCallback(0);
        // LinkedHashSet keeps the interceptor's order and drops any instance equal to an earlier
        // one.
        return new LinkedHashSet<Object>(Arrays.asList(interceptor.getInstances()));
    }

    private ProxyBuilder(final Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T create(final Resolver... resolvers) {
        // On the first call, or the first call after invalidate, a fresh Composite is started for
        // the interface.
        if (this.dispatcher == null) {
            this.dispatcher = new Composite(this.type);
        }
        // Locking the Composite makes the check-then-build step run once, even when several
        // callers reach it together.
        synchronized (this.dispatcher) {
            if (!this.dispatcher.isBuilt()) {
                // Concerns are registered first: explicitly added advisors, then those from
                // AdvisedBy annotations. Each becomes a FragmentComposite for the interface.
                for (final Class<? extends ValueHolder> advisorType : this.advisorTypes) {
                    this.dispatcher.addConcern(new FragmentComposite(this.type, advisorType));
                }
                final Collection<AdvisedBy> advisedBys = AnnotationUtils.getAllAnnotations(type, AdvisedBy.class);
                for (final AdvisedBy advisedBy : advisedBys) {
                    for (final Class<? extends ValueHolder> advisorType : advisedBy.advisors()) {
                        this.dispatcher.addConcern(new FragmentComposite(this.type, advisorType));
                    }
                }
                // Injection types from addTypes, then Delegate targets, become composite mixins
                // (de.lanteno.composite.Mixin, not this package's Mixin).
                for (final Class<?> injectionType : this.injectionTypes) {
                    this.dispatcher.addMixin(new de.lanteno.composite.Mixin(this.type, injectionType));
                }
                final Collection<Delegate> delegates = AnnotationUtils.getAllAnnotations(type, Delegate.class);
                for (final Delegate delegate : delegates) {
                    for (final Class<?> injectionType : delegate.targets()) {
                        this.dispatcher.addMixin(new de.lanteno.composite.Mixin(this.type, injectionType));
                    }
                }
                // side effects
                for (final Class<? extends Mixin> mixinType : this.mixinTypes) {
                    // This package's Mixin subclasses, from addMixins and then MixedInBy, are
                    // registered as SideEffects rather than as composite mixins.
                    this.dispatcher.addSideEffect(new SideEffect(this.type, mixinType));
                }
                final Collection<MixedInBy> mixedinBys = AnnotationUtils.getAllAnnotations(type, MixedInBy.class);
                for (final MixedInBy mixedinBy : mixedinBys) {
                    for (final Class<? extends Mixin> mixinType : mixedinBy.mixins()) {
                        this.dispatcher.addSideEffect(new SideEffect(this.type, mixinType));
                    }
                }
                // After this, later create calls skip the whole block until an add method discards
                // the built Composite.
                this.dispatcher.build();
            }
        }
        // Each call gets a new instance from the shared Composite, using the given resolvers, and
        // casts it to the interface.
        return this.type.cast(this.dispatcher.create(resolvers));
    }

    /**
     * Adds the given types as 'injection types'.
     */
    public ProxyBuilder<T> addTypes(final Class<? extends Object>... types) {
        // Appends without any check; invalidate then discards a built Composite so the new classes
        // take effect on the next create.
        this.injectionTypes.addAll(Arrays.asList(types));
        this.invalidate();
        return this;
    }

    /**
     * Adds the given types to the list of known advisors, which are {@link ValueHolder}s.
     */
    @SuppressWarnings("unchecked")
    public ProxyBuilder<T> addAdvisors(final Class<? extends ValueHolder>... types) {
        this.advisorTypes.addAll(Arrays.asList(types));
        this.invalidate();
        return this;
    }

    public ProxyBuilder<T> addMixins(final Class<? extends Mixin>... types) {
        this.mixinTypes.addAll(Arrays.asList(types));
        this.invalidate();
        return this;
    }

    /**
     * An unbuilt Composite is kept, because create still registers the current lists before
     * building it; only a built one is dropped.
     */
    private void invalidate() {
        if (this.dispatcher == null) {
            return;
        }
        if (this.dispatcher.isBuilt()) {
            this.dispatcher = null;
        }
    }
}
