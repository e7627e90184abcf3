package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

/**
 * Days of the week for cron day fields.
 */
public enum WeekDay {
    MONDAY(Calendar.MONDAY),
    TUESDAY(Calendar.TUESDAY),
    WEDNESDAY(Calendar.WEDNESDAY),
    THURSDAY(Calendar.THURSDAY),
    FRIDAY(Calendar.FRIDAY),
    SATURDAY(Calendar.SATURDAY),
    SUNDAY(Calendar.SUNDAY);

    private final int calendarValue;

    WeekDay(int calendarValue) {
        this.calendarValue = calendarValue;
    }

    /**
     * The matching Calendar.DAY_OF_WEEK value.
     */
    public int calendarValue() {
        return calendarValue;
    }
}
