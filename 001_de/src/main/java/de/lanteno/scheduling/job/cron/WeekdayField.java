package de.lanteno.scheduling.job.cron;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.NavigableSet;
import java.util.TreeSet;

class WeekdayField {
    /**
     * Holds Calendar DAY_OF_WEEK constants, SUNDAY = 1 through SATURDAY = 7.
     */
    NavigableSet<Integer> weekdays = new TreeSet<Integer>();

    /**
     * Creates a week day field.
     * 
     * @param allowedDays
     *            Day of week constants as used by {@link Calendar}.
     */
    WeekdayField(int... allowedDays) {
        Preconditions.checkArgument(allowedDays.length > 0, "spec is empty");
        for (int i = 0; i < allowedDays.length; i++) {
            this.weekdays.add(allowedDays[i]);
        }
    }

    /**
     * Works on a clone, so cal is not modified. Returns the day of month of the next allowed
     * weekday on or after cal. The result may be below cal's day when the week crosses a month
     * end.
     */
    public int nextDayOfMonth(Calendar cal) {
        Calendar result = (Calendar) cal.clone();
        // working on a calendar that points to the next day of month
        // jump to next valid day of the current week
        int actualDay = cal.get(DAY_OF_WEEK);
        Integer min = weekdays.ceiling(new Integer(cal.get(DAY_OF_WEEK)));
        if (min == null) {
            min = weekdays.first();
            advanceWeek(result, actualDay, min);
        }
        // Moving by the weekday difference does not depend on the locale's first day of week.
        // The earlier seven-day jump is what moves it to the next week.
        result.add(DAY_OF_MONTH, min - actualDay);
        return result.get(DAY_OF_MONTH);
    }

    private void advanceWeek(Calendar result, int actualDay, Integer min) {
        if (actualDay > min) {
            // jump to next week
            result.add(DAY_OF_MONTH, 7);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + weekdays;
    }

}
