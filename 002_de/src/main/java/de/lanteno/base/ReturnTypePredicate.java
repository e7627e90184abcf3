/*
 * Accepts methods whose declared return type can be assigned to the given class.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

import java.lang.reflect.Method;

final class ReturnTypePredicate implements Predicate<Method> {

    final Class type;

    ReturnTypePredicate(Class aClass) {
        this.type = aClass;
    }

    public boolean returnsType(Method method) {
        // Subtypes match too: for Object.class any reference return type matches, but void and int
        // do not.
        return type.isAssignableFrom(method.getReturnType());
    }

    public boolean apply(final Method method) {
        return returnsType(method);
    }
}
