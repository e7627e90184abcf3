/*
 * Contract for producing a function from S to a requested subtype of R.
 */
package de.lanteno.base;

import java.util.function.Function;

public interface FunctionFactory<S, R> {
  public <T extends R> Function<S, T> createFunction(Class<T> returnType);
}
