/*
 * Accepts a Named2 whose name equals the given string.
 */
package de.lanteno.base;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

final class NameEqualsPredicate implements Predicate<Named2> {

    final String name;

    NameEqualsPredicate(String name) {
        this.name = name;
    }

    public boolean hasName(Named2 named) {
        // Objects.equal treats two nulls as equal, so a predicate built with null matches items
        // whose name is null; a null item throws.
        return Objects.equal(named.getName(), name);
    }

    /** {@inheritDoc} */
    public String toString() {
        return "Predicate:NAME_EQUALS";
    }

    /** {@inheritDoc} */
    public boolean apply(final Named2 from) {
        return hasName(from);
    }
}
