/*
 * Hour link of the cron chain over HOUR_OF_DAY, 0 to 23; the no-argument form allows all 24 hours.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

public class HourSpec extends CronTrigger.FieldSpec {

    HourSpec() {
        super(Calendar.HOUR_OF_DAY, 0, 23, upTo(23));
    }

    HourSpec(int ... hours) {
        super(Calendar.HOUR_OF_DAY, 0, 23, hours);
    }
}
