/*
 * Checks how moving TimeShift's calendar changes shiftDate and isInPast, with dates given in whole
 * hours counted from the epoch.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.media.components.cache.TimeShift;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class TimeShiftTest {

    /**
     * One hour in milliseconds; the dates below are multiples of it.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    void movingTheCalendarShiftsEveryDateByTheSameAmount() {
        Date base = new Date(1_000L * HOUR);
        TimeShift mapping = new TimeShift(base, new Date(1_001L * HOUR));
        // Before the calendar moves, 500 h maps to itself, although the two dates passed in differ
        // by an hour.
        assertEquals(new Date(500L * HOUR), mapping.shiftDate(new Date(500L * HOUR)));

        mapping.getCalendar().add(Calendar.HOUR_OF_DAY, 2);

        // Adding two hours to the calendar moves 500 h to 502 h.
        assertEquals(new Date(502L * HOUR), mapping.shiftDate(new Date(500L * HOUR)));
        // the base date the dialog shows stays the original one
        assertEquals(base, mapping.getBaseDate());
    }

    @Test
    void aShiftIsValidOnlyWhileTheLatestShiftedDateLiesInThePast() {
        Date now = new Date();
        // The dates are 10 h and 1 h before now; after the two-hour move below, the later one
        // would lie an hour ahead of now, and isInPast turns false.
        TimeShift mapping = new TimeShift(new Date(now.getTime() - 10 * HOUR), new Date(now.getTime() - HOUR));
        assertTrue(mapping.isInPast());

        mapping.getCalendar().add(Calendar.HOUR_OF_DAY, 2);

        assertFalse(mapping.isInPast());
    }
}
