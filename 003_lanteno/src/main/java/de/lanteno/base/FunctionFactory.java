/*
 * Supplies a function from S to a requested subtype of R.
 */
package de.lanteno.base;

import java.util.function.Function;

public interface FunctionFactory<S,R> {
    <T extends R> Function<S, T> functionFor(Class<T> resultClass);
}
