/*
 * Helpers for resolver chains: resolve asks resolvers in order and returns the first non-null
 * value, nullResolver never answers, and BindingResolver maps annotation types to instances or
 * Suppliers chosen by the site's value type.
 */
package de.lanteno.composite;

import com.google.common.base.Supplier;

import de.lanteno.base.PrimitiveWrappers;
import de.lanteno.inject2.InjectionSite;
import de.lanteno.inject2.Resolver;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Injections {

    public static BindingResolver of(final Class<? extends Annotation> annotation, final Object... instances) {

        final BindingResolver resolver = new BindingResolver();
        resolver.bind(annotation, instances);
        return resolver;
    }

    public static Resolver nullResolver() {

        return new Resolver() {

            @Override
            public Object resolve(InjectionSite injectionPoint) {
                return null;
            }
        };
    }

    public static Object resolve(final InjectionSite site, final Resolver... resolvers) {

        // An empty array, or null from every resolver, gives null.
        for (Resolver resolver : resolvers) {
            Object next = resolver.resolve(site);
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public static class BindingResolver implements Resolver {

        /**
         * Instances per annotation type in insertion order, which decides which of several
         * matching bindings findBinding returns.
         */
        Map<Class<? extends Annotation>, Set<Object>> bindings = new HashMap<>();

        private BindingResolver() {
        }

        public void bind(final Class<? extends Annotation> annotation, final Object... instances) {

            Set<Object> typeBindings = bindings.get(annotation);
            if (typeBindings == null) {
                typeBindings = new LinkedHashSet<Object>();
                bindings.put(annotation, typeBindings);
            }
            // An earlier instance matching a new instance's class is removed first, so bind(A,
            // "a") then bind(A, "b") leaves only "b"; instances given in one call are all kept,
            // since the check runs before any are added.
            for (Object o : instances) {

                Object existingBinding = o != null ? findBinding(annotation, o.getClass()) : null;
                if (existingBinding != null) {
                    typeBindings.remove(existingBinding);
                }
            }
            typeBindings.addAll(Arrays.asList(instances));
        }

        @Override
        public Object resolve(final InjectionSite site) {
            return findBinding(site.annotation().annotationType(), site.type());
        }

        private Object findBinding(final Class<? extends Annotation> annotation, final Class<?> type) {

            Set<Object> boundInstances = bindings.get(annotation);
            if (boundInstances == null) {
                return null;
            }
            for (Object o : boundInstances) {

                // Primitive site types are wrapped first, so an int site matches a bound Integer.
                Class<?> boxed = PrimitiveWrappers.wrap(type);
                if (boxed.isInstance(o)) {
                    return o;
                }
                // A Supplier matches only when its get method's return type equals the site type
                // exactly, and get is called again on each lookup.
                if (isSupplierOf(o, type)) {
                    Supplier<?> provider = (Supplier<?>)o;
                    return provider.get();
                }
            }
            return null;
        }

        private static boolean isSupplierOf(final Object o, final Class<?> type) {

            if (!Supplier.class.isInstance(o)) {
                return false;
            }
            try {
                return o.getClass().getMethod("get").getReturnType().equals(type);
            }
            catch (Exception e) {
                throw new RuntimeException("error getting provider type", e);
            }
        }
    }
}
