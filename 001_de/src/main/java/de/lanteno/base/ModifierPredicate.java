/*
 * Matches a Method when any bit of the given modifier mask is set in its modifiers.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

import java.lang.reflect.Method;

class ModifierPredicate implements Predicate<Method> {

    final int modifier;

    ModifierPredicate(int modifier) {
        this.modifier = modifier;
    }

    public boolean hasModifier(Method method) {
        // For example, a mask of PRIVATE|PROTECTED matches a method that has either bit.
        return (method.getModifiers() & modifier) != 0;
    }

    @Override
    public boolean apply(Method method) {
        return hasModifier(method);
    }

}
