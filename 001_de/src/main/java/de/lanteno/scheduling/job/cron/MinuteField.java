/*
 * Minute field of the cron chain, allowing values 0 to 59.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

/**
 * Minutes field.
 */
public class MinuteField extends ValueSetField {

    /**
     * All minutes are allowed.
     */
    MinuteField() {
        // rangeTo(59) yields 60 values, 0 through 59, so every minute matches.
        this(rangeTo(59));
    }

    MinuteField(int... values) {
        super(Calendar.MINUTE, 0, 59, values);
    }
}
