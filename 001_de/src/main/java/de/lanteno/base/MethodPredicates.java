/*
 * Builds Guava predicates that test reflective Methods. Modifier checks go through
 * ModifierPredicate with a bitmask, and the declaring-class check goes through
 * DeclaringClassPredicate. The four modifier predicates are built once as constants and handed out
 * by the accessor methods.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Predicates for filtering methods by their modifiers or declaring class.
 */
public class MethodPredicates {

    /**
     * Only static members, so instantiation is blocked.
     */
    private MethodPredicates() {
    }

    private static Predicate<Method> modifierPredicate(int mask) {
        return new ModifierPredicate(mask);
    }

    public static Predicate<Method> declaredIn(Class<?> clazz) {
        return new DeclaringClassPredicate(clazz);
    }

    private static final Predicate<Method> PUBLIC = modifierPredicate(Modifier.PUBLIC);
    private static final Predicate<Method> PROTECTED = modifierPredicate(Modifier.PROTECTED);
    private static final Predicate<Method> PRIVATE = modifierPredicate(Modifier.PRIVATE);
    /**
     * Matches methods that have neither the private nor the protected bit, meaning public and
     * package-private ones.
     */
    private static final Predicate<Method> NOT_PRIVATE_OR_PROTECTED = Predicates.not(modifierPredicate(Modifier.PRIVATE | Modifier.PROTECTED));

    public static Predicate<Method> publicMethods() {
        return PUBLIC;
    }

    public static Predicate<Method> privateMethods() {
        return PRIVATE;
    }

    public static Predicate<Method> protectedMethods() {
        return PROTECTED;
    }

    public static Predicate<Method> nonPrivateNonProtectedMethods() {
        return NOT_PRIVATE_OR_PROTECTED;
    }

}
