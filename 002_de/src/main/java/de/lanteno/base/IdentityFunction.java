package de.lanteno.base;

import com.google.common.base.Function;

/**
 * Like the name tells, simply return the input value
 */
final class IdentityFunction implements Function {

    /**
     * {@inheritDoc}
     */
    public Object apply(final Object from) {
        // Returns the same reference it was given, including null.
        return from;
    }
}
