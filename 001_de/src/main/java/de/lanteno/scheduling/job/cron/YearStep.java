package de.lanteno.scheduling.job.cron;

import java.util.Calendar;

/**
 * End of the chain: years are unrestricted, so resolve leaves cal unchanged.
 */
class YearStep implements CalendarStep {

    @Override
    public void resolve(Calendar cal) {
        // nothing todo
    }

    @Override
    public void roll(Calendar cal) {
        // go to next year
        cal.add(Calendar.YEAR, 1);
    }

}
