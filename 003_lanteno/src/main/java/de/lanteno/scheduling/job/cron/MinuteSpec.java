/*
 * Minute link, the start of the cron chain, accepting 0 to 59; the no-argument form allows every
 * minute.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

public class MinuteSpec extends CronTrigger.FieldSpec {

    MinuteSpec() {
        this(upTo(59));
    }

    MinuteSpec(int ... minutes) {
        super(Calendar.MINUTE, 0, 59, minutes);
    }
}
