/*
 * Guava function that renders a stack frame through StackTraceElement.toString; DebugDumps uses it
 * to join trace lines.
 */
package de.lanteno.base;

import com.google.common.base.Function;

class StackTraceFormatter implements Function<StackTraceElement, String> {
  public String format(final StackTraceElement elem) {
    return elem.toString();
  }

  @Override
  public String apply(final StackTraceElement elem) {
    return format(elem);
  }
}
