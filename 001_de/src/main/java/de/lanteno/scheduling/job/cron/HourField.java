/*
 * Hour-of-day cron field accepting values 0 to 23.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

/**
 * Hours field.
 */
public class HourField extends ValueSetField {

    HourField() {
        // rangeTo(23) gives all 24 hours, 0 through 23.
        super(Calendar.HOUR_OF_DAY, 0, 23, rangeTo(23));
    }

    HourField(int... values) {
        super(Calendar.HOUR_OF_DAY, 0, 23, values);
    }
}
