/*
 * Pairs each month with its java.util.Calendar month constant, so month values read from a cron
 * field can be compared with a Calendar's MONTH field.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

/**
 * Months for cron month fields.
 */
public enum Month2 {
    JANUARY(Calendar.JANUARY),
    FEBRUARY(Calendar.FEBRUARY),
    MARCH(Calendar.MARCH),
    APRIL(Calendar.APRIL),
    MAY(Calendar.MAY),
    JUNE(Calendar.JUNE),
    JULY(Calendar.JULY),
    AUGUST(Calendar.AUGUST),
    SEPTEMBER(Calendar.SEPTEMBER),
    OCTOBER(Calendar.OCTOBER),
    NOVEMBER(Calendar.NOVEMBER),
    DECEMBER(Calendar.DECEMBER);

    /**
     * This value equals the constant's ordinal: JANUARY has ordinal 0 and value 0, DECEMBER has 11
     * and 11.
     */
    private final int calendarValue;

    Month2(int calendarValue) {
        this.calendarValue = calendarValue;
    }

    /**
     * The matching Calendar.MONTH value, 0 to 11.
     */
    public int calendarValue() {
        return calendarValue;
    }
}
