/*
 * Guava predicates over Method objects, testing access modifiers and return types; the four
 * modifier filters are built once and shared.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MethodPredicates {
    private MethodPredicates() {

    }

    private static final Predicate<Method> publicFilter = hasModifier(Modifier.PUBLIC);
    private static final Predicate<Method> protectedFilter = hasModifier(Modifier.PROTECTED);
    private static final Predicate<Method> privateFilter = hasModifier(Modifier.PRIVATE);
    /**
     * Accepts methods that are neither private nor protected, so public and package-private
     * methods both pass.
     */
    private static final Predicate<Method> packagePublicFilter = Predicates.not(hasModifier(Modifier.PRIVATE | Modifier.PROTECTED));

    /**
     * Tests whether any bit of the mask is set, so a mask combining two flags matches either of
     * them.
     */
    private static Predicate<Method> hasModifier(final int modifier) {
        return new Predicate<Method>() {
            @Override
            public boolean apply(Method m) {
                return ((m.getModifiers() & modifier) != 0);
            }
        };
    }

    /**
     * Tests whether the method's return type can be assigned to returnType.
     * returnTypeAssignableTo(Object.class) rejects int and void returns, because Object.class is
     * not assignable from primitive classes.
     */
    public static Predicate<Method> returnTypeAssignableTo(final Class<?> returnType) {
        return new Predicate<Method>(){
            @Override
            public boolean apply(Method m) {
                return returnType.isAssignableFrom(m.getReturnType());
            }
        };
    }

    public static Predicate<Method> getPublicFilter() {
        return publicFilter;
    }

    public static Predicate<Method> getPrivateFilter() {
        return privateFilter;
    }

    public static Predicate<Method> getProtectedFilter() {
        return protectedFilter;
    }

    public static Predicate<Method> getPackagePublicFilter() {
        return packagePublicFilter;
    }
}
