/*
 * Inclusive numeric range clause on a field. A null bound is written as "*", so either side can be
 * left open.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

class NumberRangeQuery extends Criterion {
    private final MetadataField field;
    private final Number from;
    private final Number to;
    
    NumberRangeQuery(MetadataField field, Number from, Number to) {
        Preconditions.checkNotNull(field);
        // Only the case where both bounds are null is refused; from=10 with to=null yields
        // <field>:[10 TO *].
        Preconditions.checkArgument(from != null || to != null, "from and to cannot both be null");
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toQuery() {
        // fromValue <= number <= toValue
        return field.getFieldName() + ":[" + formatNumber(from) + " TO " + formatNumber(to) + "]";
    }
    
    /**
     * Uses toString, so a Double bound prints like 2.5 and a Long bound like 300.
     */
    private String formatNumber(Number number) {
        return number != null ? number.toString() : "*";
    }
    
}
