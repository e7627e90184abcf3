/*
 * Exact-match term for a numeric field: byCount(3) yields <name>:3.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

class NumberFieldCriterion extends Criterion {
    private final Number value;
    private final SearchField field;

    NumberFieldCriterion( SearchField field, Number value ) {
        // Rejects fields whose declared type is not Number or a subtype. The value itself is not
        // checked, so a null value prints as null.
        Preconditions.checkArgument( Number.class.isAssignableFrom( field.getType() ), field.getName() + " is not a number field" );
        this.field = field;
        this.value = value;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":" + value;
    }
}
