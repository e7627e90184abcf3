package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

class MonthDayField extends ValueSetField {

    /**
     * Creates a day of month field. Only allows values between 1 and 31.
     */
    MonthDayField(int... values) {
        super(Calendar.DAY_OF_MONTH, 1, 31, values);
    }

    /**
     * Next allowed day from today, wrapping to the smallest one when none fits this month.
     * Example: {1, 15} on day 20 gives 1.
     */
    public int nextValue(Calendar cal) {
        int value = cal.get(field);
        Integer min = values.ceiling(new Integer(value));
        if (min == null || min > cal.getActualMaximum(field)) {
            min = values.first();
        }
        return min;
    }
}
