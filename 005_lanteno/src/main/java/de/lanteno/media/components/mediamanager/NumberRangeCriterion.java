/*
 * Range query term for a numeric field; either bound may be open but not both, and from 10 with to
 * null gives <name>:[10 TO *].
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

class NumberRangeCriterion extends Criterion {
    private final SearchField field;
    private final Number from;
    private final Number to;

    NumberRangeCriterion( SearchField field, Number from, Number to ) {
        Preconditions.checkNotNull( field );
        Preconditions.checkArgument( from != null || to != null, "from and to cannot both be null" );
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":[" + formatNumber( from ) + " TO " + formatNumber( to ) + "]";
    }

    private String formatNumber( Number number ) {
        // Plain toString, so values keep Java's formatting; a Double 2.0 prints as 2.0.
        return number != null ? number.toString() : "*";
    }
}
