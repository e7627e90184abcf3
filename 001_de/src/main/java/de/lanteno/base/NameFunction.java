/*
 * Guava function that maps a Named2 to its name; a null input throws NullPointerException.
 */
package de.lanteno.base;

import com.google.common.base.Function;

/**
 * Extract name from {@link Named2} objects.
 * 
 */
class NameFunction implements Function<Named2, String> {
  public String extractName(final Named2 c) {
    return c.getName();
  }

  @Override
  public String apply(final Named2 c) {
    return extractName(c);
  }
}
