/*
 * Builds a range query term for a date field, rendering each bound as a UTC ISO-8601 date-time and
 * an absent bound as an open end.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

class DateRangeCriterion extends Criterion {
    private final SearchField field;
    private final Date from;
    private final Date to;

    DateRangeCriterion( SearchField field, Date from, Date to ) {
        Preconditions.checkNotNull( field );
        // At least one bound is required; with from set and to null the query reads name:[<from>
        // TO *].
        Preconditions.checkArgument( from != null || to != null, "from and to cannot both be null" );
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toQuery() {
        return field.getName() + ":[" + formatDate( from ) + " TO " + formatDate( to ) + "]";
    }

    private static synchronized String formatDate( Date date ) {
        if ( date == null ) {
            return "*";
        }
        else {
            // Going through epoch milliseconds to a UTC offset makes the output independent of the
            // JVM's default time zone.
            return Instant.ofEpochMilli( date.getTime() ).atOffset( ZoneOffset.UTC ).format( DateTimeFormatter.ISO_DATE_TIME );
        }
    }
}
