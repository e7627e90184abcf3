/*
 * Turns a stack trace element into its toString text, as a Guava function for transforming whole
 * traces.
 */
package de.lanteno.base;

import com.google.common.base.Function;

final class StackTraceFormatter implements Function<StackTraceElement, String> {

    public String format(final StackTraceElement element) {
        return element.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String apply(final StackTraceElement from) {
        return format(from);
    }
}
