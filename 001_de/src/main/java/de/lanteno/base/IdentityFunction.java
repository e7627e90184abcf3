package de.lanteno.base;

import com.google.common.base.Function;

/**
 * Generic function that just returns parameter. It simply casts it to the expected type.
 *
 *
 */
class IdentityFunction implements Function {
  @SuppressWarnings("unchecked")
  @Override
  public Object apply(final Object input) {
    // Returns the same object, null included, without conversion.
    return input;
  }
}
