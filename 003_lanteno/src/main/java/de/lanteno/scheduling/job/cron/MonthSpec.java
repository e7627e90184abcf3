/*
 * Month link of the cron chain over Calendar.MONTH's zero-based 0 to 11, converting each Month
 * through getCalendarMonth; the no-argument form accepts every Month constant, and the bound
 * checks reject any converted value outside 0 to 11.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

public class MonthSpec extends CronTrigger.FieldSpec {
    MonthSpec() {
        super(Calendar.MONTH, 0, 11, valuesOf(Month.values()));
    }

    MonthSpec(Month... months) {
        super(Calendar.MONTH, 0, 11, valuesOf(months));
    }

    private static int[] valuesOf(Month[] specs) {
        int[] result = new int[specs.length];
        for (int i = 0; i < specs.length; i++) {
            result[i] = specs[i].getCalendarMonth();
        }
        return result;
    }
}
