/*
 * Predicate that accepts only the very object it was built with.
 */
package de.lanteno.base;

import com.google.common.base.Predicate;

final class IdentityPredicate implements Predicate {

    final Object target;

    /**
     * @param o see {@link #apply(java.lang.Object)}'s parameter semantics
     */
    IdentityPredicate(final Object o) {
        target = o;
    }

    /** {@inheritDoc} */
    public boolean apply(final Object input) {
        // Compares references, not equals: a null target matches only null, and an equal but
        // separate object does not match.
        return target == input;
    }

    /** {@inheritDoc} */
    public String toString() {
        return "Predicate:IDENTIY";
    }
}
