/*
 * Month field of the cron chain, converting Month2 constants through calendarValue into
 * Calendar.MONTH numbers checked against 0 to 11.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

public class MonthField extends ValueSetField {

    MonthField() {
        // Passes every Month2 constant, so all months are allowed.
        super(Calendar.MONTH, 0, 11, ordinals(Month2.values()));

    }

    /**
     * An empty list fails the superclass's non-empty check.
     */
    MonthField(Month2... allowed) {
        super(Calendar.MONTH, 0, 11, ordinals(allowed));
    }

    private static int[] ordinals(Month2[] allowedMonths) {
        int[] allowed = new int[allowedMonths.length];
        for (int i = 0; i < allowedMonths.length; i++) {
            allowed[i] = allowedMonths[i].calendarValue();
        }
        return allowed;
    }
}
