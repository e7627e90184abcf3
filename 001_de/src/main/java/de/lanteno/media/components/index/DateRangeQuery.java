/*
 * Builds an inclusive range clause on a date field. Each bound is formatted as a UTC timestamp
 * with millisecond precision, and an absent bound is written as the open marker "*".
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class DateRangeQuery extends Criterion {
    private final MetadataField field;
    private final Date from;
    private final Date to;
    
    /**
     * One instance is shared by all queries, and the literal Z in the pattern is only accurate
     * because the zone is set to UTC below.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    DateRangeQuery(MetadataField field, Date from, Date to) {
        Preconditions.checkNotNull(field);
        // One bound may be null, which gives an open range such as field:[* TO <formatted to>].
        Preconditions.checkArgument(from != null || to != null, "from and to cannot both be null");
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toQuery() {
        // fromValue <= time period <= toValue
        return field.getFieldName() + ":[" + formatDate(from) + " TO " + formatDate(to) + "]";
    }


    // synchronized because the shared SimpleDateFormat is not thread-safe
    private static synchronized String formatDate(Date date) {
        return date != null ? FORMAT.format(date) : "*";
    }
    
}
