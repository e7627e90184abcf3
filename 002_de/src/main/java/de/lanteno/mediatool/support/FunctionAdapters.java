package de.lanteno.mediatool.support;

import java.util.function.Function;

/**
 * Transform guava functions to java functions and vice versa. Not the FunctionalInterfaces are identical but function type
 * parameters.
 */
public class FunctionAdapters {

    /**
     * Wraps instead of casting, since the two interfaces are unrelated types. A null function
     * fails only when applied.
     */
    public static <F, T> Function<F, T> toFunction(final com.google.common.base.Function<F, T> function) {
        return (F f) -> function.apply(f);
    }

    public static <F, T> com.google.common.base.Function<F, T> toGuava(final Function<F, T> function) {
        return (F f) -> function.apply(f);
    }
}
