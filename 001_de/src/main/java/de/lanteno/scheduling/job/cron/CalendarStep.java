/*
 * Cron chain step: resolve seeks an allowed value; roll adds one unit.
 */
package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

interface CalendarStep {

    void resolve(Calendar cal);

    void roll(Calendar cal);
}
