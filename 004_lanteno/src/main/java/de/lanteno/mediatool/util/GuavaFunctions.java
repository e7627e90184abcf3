/*
 * Converts between Guava and java.util.function Function types by wrapping each in a lambda that
 * delegates apply.
 */
package de.lanteno.mediatool.util;

import java.util.function.Function;

public class GuavaFunctions {

    public static <F, T> Function<F, T> toGuavaFunction(com.google.common.base.Function<F, T> function) {
        return input -> function.apply(input);
    }

    public static <F, T> com.google.common.base.Function<F, T> toJavaFunction(Function<F, T> function) {
        return input -> function.apply(input);
    }

}
