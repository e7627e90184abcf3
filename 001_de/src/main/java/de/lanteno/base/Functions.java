package de.lanteno.base;

import com.google.common.base.Function;

public class Functions {
  public static Function<Named2, String> nameFunction() {
    return new NameFunction();
  }

  /**
   * Generic function that just returns parameter. It simply casts it to the expected type.
   */
  public static <S, T> Function<S, T> identityFunction(Class<T> expectedType) {
    // No runtime type check. A wrong type shows up as ClassCastException where the result is used.
    return new IdentityFunction();
  }
}
