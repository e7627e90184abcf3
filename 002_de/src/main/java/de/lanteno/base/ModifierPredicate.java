/*
 * Tests whether a method has at least one of the modifier bits in its mask set.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

import java.lang.reflect.Method;

final class ModifierPredicate implements Predicate<Method> {

    final int modifier;

    ModifierPredicate(int mod) {
        this.modifier = mod;
    }

    public boolean hasModifier(Method method) {
        // With mask 6, a private static method has modifiers 2 + 8 = 10, and 10 & 6 = 2, so it
        // matches.
        return (method.getModifiers() & modifier) != 0;
    }

    public boolean apply(final Method method) {
        return hasModifier(method);
    }
}
