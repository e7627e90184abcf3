/*
 * Exact-match clause for a numeric field, written as the field name, a colon and the number's
 * toString, for example <field>:5.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

class NumberQuery extends Criterion {
    private final Number value;
    private final MetadataField field;

    NumberQuery(MetadataField field, Number value) {
        // Rejects fields whose value type is not a Number subtype. The value itself is not
        // checked, so a null value renders as "null".
        Preconditions.checkArgument(Number.class.isAssignableFrom(field.getValueType()), field.getFieldName() + " is not a number field");
        this.field = field;
        this.value = value;
    }

    @Override
    public String toQuery() {
        return field.getFieldName() + ":" + value;
    }

}
