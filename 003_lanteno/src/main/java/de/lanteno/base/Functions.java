/*
 * Guava Function factories: one maps a Nameable to its getName, the other casts its input to T
 * unchecked. Because of erasure, a wrong type fails only where the result is used.
 */
package de.lanteno.base;

import com.google.common.base.Function;

public class Functions {
	public static Function<Nameable, String> nameFunction() {
		return new Function<Nameable, String>() {
			@Override
			public String apply(Nameable n) {
				return n.getName();
			}
		};
	}

	public static <S,T> Function<S,T> castFunction(final Class<T> resultClass) {
		return new Function<S, T>() {
			@SuppressWarnings("unchecked")
			@Override
			public T apply(S input) {
				return (T)input;
			}
		};
	}
}
