/*
 * Maps a Named2 to its getName value for Guava transforms; a null input throws.
 */
package de.lanteno.base;

import com.google.common.base.Function;

final class NameFunction implements Function<Named2, String> {

    public String nameOf(final Named2 named) {
        return named.getName();
    }

    /** {@inheritDoc} */
    public String apply(final Named2 from) {
        return nameOf(from);
    }
}
