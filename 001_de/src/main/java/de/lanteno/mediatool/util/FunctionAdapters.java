/*
 * Wraps a Guava function as a java.util.function function and back again. Each wrapper passes
 * every call straight to the function it wraps.
 */
package de.lanteno.mediatool.util;

import java.util.function.Function;

public class FunctionAdapters {

    public static <F, T> Function<F, T> toJavaFunction(com.google.common.base.Function<F, T> guavaFunction) {
        return e -> guavaFunction.apply(e);
    }

    public static <F, T> com.google.common.base.Function<F, T> toGuavaFunction(Function<F, T> javaFunction) {
        return e -> javaFunction.apply(e);
    }
}
