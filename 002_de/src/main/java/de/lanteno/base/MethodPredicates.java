/*
 * Supplies reflection predicates that test a Method's modifier bits or its return type, for
 * filtering methods with Guava.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class MethodPredicates {

    private MethodPredicates() {
    }

    /**
     * These predicates keep no per-call state, so each one is created once and the getters below
     * hand out the same instance.
     */
    private static final Predicate<Method> publicMethods = modifierPredicate(Modifier.PUBLIC);
    private static final Predicate<Method> protectedMethods = modifierPredicate(Modifier.PROTECTED);
    private static final Predicate<Method> privateMethods = modifierPredicate(Modifier.PRIVATE);
    /**
     * PRIVATE + PROTECTED sets both bits (2 + 4 = 6), and ModifierPredicate matches if either bit
     * is set, so negating it accepts public and package-private methods.
     */
    private static final Predicate<Method> notPrivateOrProtected = Predicates.not(modifierPredicate(Modifier.PRIVATE + Modifier.PROTECTED));

    private static Predicate<Method> modifierPredicate(int mod) {
        return new ModifierPredicate(mod);
    }

    public static Predicate<Method> returnTypePredicate(Class<?> returnType) {

        return new ReturnTypePredicate(returnType);
    }

    public static Predicate<Method> getPublicMethods() {
        return publicMethods;
    }

    public static Predicate<Method> getPrivateMethods() {
        return privateMethods;
    }

    public static Predicate<Method> getProtectedMethods() {
        return protectedMethods;
    }

    public static Predicate<Method> getNotPrivateOrProtected() {
        return notPrivateOrProtected;
    }
}
