package de.lanteno.scheduling.job.cron;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

import java.util.Calendar;

/**
 * At least one of weekdays or monthDays is always set by the constructors. The other may be null.
 */
public class DayField implements CalendarStep {

    private WeekdayField weekdays;
    private MonthDayField monthDays;
    private MonthField next;

    /**
     * All months and weekdays are allowed.
     */
    DayField() {
        // All days 1-31. Days missing from short months are handled in resolve.
        this.monthDays = new MonthDayField(ValueSetField.rangeBetween(1, 31));
    }

    /**
     * Only the listed days of a month are used.
     */
    DayField(int... allowed) {
        this.monthDays = new MonthDayField(allowed);
    }

    /**
     * Only the listed days of a week are used.
     * 
     * @param allowed
     *            See {@link WeekDay}.
     */
    DayField(WeekDay... allowed) {
        this.weekdays = new WeekdayField(weekdayNumbers(allowed));
    }

    /**
     * Converts days of the week according to the {@link Calendar}
     * constants.
     */
    private int[] weekdayNumbers(WeekDay[] allowed) {
        final int[] weekdays = new int[allowed.length];
        for (int i = 0; i < allowed.length; i++) {
            weekdays[i] = allowed[i].calendarValue();
        }
        return weekdays;
    }

    /**
     * Resolves all given values of a month AND a week.
     * 
     * @param daysOfWeek
     *            A list of days by using {@link WeekDay}.
     * @param daysOfMonth
     *            A list of days by using 1-31.
     */
    DayField(WeekDay[] daysOfWeek, int... daysOfMonth) {
        this.monthDays = new MonthDayField(daysOfMonth);
        this.weekdays = new WeekdayField(weekdayNumbers(daysOfWeek));
    }

    public void setNext(MonthField next) {
        this.next = next;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "<" + monthDays + "/" + weekdays
                + ">";
    }

    @Override
    public void resolve(Calendar cal) {
        final int currentDay = cal.get(DAY_OF_MONTH);
        // Computed before moving to day 1, because it depends on the current day.
        int min = earliestDay(cal);
        // go to the first day of the month ...
        cal.set(DAY_OF_MONTH, 1);
        // A day before today lies in the following month.
        if (min < currentDay) {
            // beginning another month
            next.roll(cal);
        }
        // For days above 28 a resolved month may still be too short, so months are resolved again
        // until one holds the day. Example: day 31 in April rolls on to May.
        int targetMonth = cal.get(MONTH);
        int targetYear = cal.get(YEAR);
        do {
            if (cal.getActualMaximum(DAY_OF_MONTH) < min) {
                // current month can not contain the minimum day 
                next.roll(cal);
            }
            next.resolve(cal);
            if (cal.get(MONTH) != targetMonth || cal.get(YEAR) != targetYear) {
                // another month was chosen, so the day is chosen again from its first day
                cal.set(DAY_OF_MONTH, 1);
                min = earliestDay(cal);
                targetMonth = cal.get(MONTH);
                targetYear = cal.get(YEAR);
            }
        } while (min > 28 && cal.getActualMaximum(DAY_OF_MONTH) < min);

        // okay, adjust the day and return
        cal.set(DAY_OF_MONTH, min);
    }

    /**
     * Returns the chosen day of month. A value below today means next month. With both lists set
     * and only one candidate still ahead this month, max picks it. Example: today 20, weekday
     * gives 25, month day gives 1 → 25.
     */
    private int earliestDay(Calendar cal) {
        final int actualDay = cal.get(DAY_OF_MONTH);
        int n1 = -1;
        int n2 = -1;
        if (weekdays != null) {
            n1 = weekdays.nextDayOfMonth(cal);
        }
        if (monthDays != null) {
            n2 = monthDays.nextValue(cal);
        }
        int min = -1;
        if (weekdays == null) {
            min = n2;
        } else if (monthDays == null) {
            min = n1;
        } else {
            // both fields set
            if (n1 >= actualDay && n2 >= actualDay) {
                min = Math.min(n2, n1);
            } else if (n1 < actualDay && n2 < actualDay) {
                // both days in the next month
                min = Math.min(n2, n1);
            } else {
                min = Math.max(n2, n1);
            }
        }
        return min;
    }

    @Override
    public void roll(Calendar cal) {
        cal.add(DAY_OF_MONTH, 1);
    }

}
