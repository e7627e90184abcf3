/*
 * Pairs an element type with a Java primitive array. The constructor rejects any non-array value
 * but allows null.
 */
package de.lanteno.braw;

import com.google.common.base.Preconditions;

public class VariantArray {
    private final BlackmagicRawVariantType type;
    private final Object value;

    VariantArray(BlackmagicRawVariantType type, Object value) {
        Preconditions.checkArgument(value == null || value.getClass().isArray());
        this.type = type;
        this.value = value;
    }

    public BlackmagicRawVariantType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
