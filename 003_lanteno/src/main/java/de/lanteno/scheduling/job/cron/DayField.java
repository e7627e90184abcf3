package de.lanteno.scheduling.job.cron;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Combines day-of-month and weekday rules; when both are given, the earliest day matching either
 * wins. Month carries go to monthAdjuster, not through a next field.
 */
public class DayField implements CronTrigger.FieldAdjuster {
    private WeekdaySpec weekdaySpec;
    private DayOfMonthSpec dayOfMonthSpec;
    private MonthSpec monthAdjuster;

    private static class WeekdaySpec {
        NavigableSet<Integer> values = new TreeSet<Integer>();

        WeekdaySpec(int... ordinals) {
            Preconditions.checkArgument(ordinals.length > 0, "spec is empty");
            for (int i = 0; i < ordinals.length; i++) {
                values.add(ordinals[i]);
            }
        }

        /**
         * Returns the day of month of the next allowed weekday on or after the calendar's date. It
         * works on a clone, so the given calendar is unchanged.
         */
        public int nextWeekdayDate(Calendar calendar) {
            Calendar result = (Calendar) calendar.clone();
            int currentWeekday = calendar.get(Calendar.DAY_OF_WEEK);
            Integer firstCandidate = values.ceiling(calendar.get(Calendar.DAY_OF_WEEK));
            if (firstCandidate != null) {
                // default case. A matching weekday is left in this week.
                result.add(Calendar.DAY_OF_MONTH, firstCandidate - currentWeekday);
                return result.get(Calendar.DAY_OF_MONTH);
            } else {
                // roll over week case. We hit the week boundary so we start again.
                firstCandidate = values.first();
                // Adds seven days only when the first allowed weekday lies earlier in the week
                // than today.
                advanceWeek(result, currentWeekday, firstCandidate);
                result.add(Calendar.DAY_OF_MONTH, firstCandidate - currentWeekday);
                return result.get(Calendar.DAY_OF_MONTH);
            }
        }

        private void advanceWeek(Calendar calendar, int currentWeekday, Integer nextWeekday) {
            if (currentWeekday > nextWeekday) {
                // week has passed.
                calendar.add(Calendar.DAY_OF_MONTH, 7);
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+values;
        }
    }

    private static class DayOfMonthSpec extends CronTrigger.FieldSpec {
        DayOfMonthSpec(int... days) {
            super(Calendar.DAY_OF_MONTH, 1, 31, days);
        }

        /**
         * Returns a day in this month, or the smallest allowed day when none is left. Callers read
         * a result below the current day as next month.
         */
        public int nextDayOfMonth(Calendar calendar) {
            int currentDay = calendar.get(calendarField);
            Integer firstCandidate = values.ceiling(currentDay);
            if (firstCandidate != null && firstCandidate <= calendar.getActualMaximum(calendarField)) {
                // default case. A matching day is left in this month.
                return firstCandidate;
            } else {
                // roll over month case. We hit the month boundary so we start again.
                return values.first();
            }

        }
    }

    DayField() {
        // The default allows every day, 1 through 31.
        dayOfMonthSpec = new DayOfMonthSpec(CronTrigger.FieldSpec.range(1, 31));
    }

    DayField(int... days) {
        dayOfMonthSpec = new DayOfMonthSpec(days);
    }

    DayField(Weekday... days) {
        weekdaySpec = new WeekdaySpec(toOrdinals(days));
    }

    DayField(Weekday[] weekdays, int... days) {
        dayOfMonthSpec = new DayOfMonthSpec(days);
        weekdaySpec = new WeekdaySpec(toOrdinals(weekdays));
    }

    private int[] toOrdinals(Weekday[] days) {
        int[] result = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            result[i] = days[i].getCalendarDayOfWeek();
        }
        return result;
    }

    public void setMonthAdjuster(MonthSpec monthAdjuster) {
        this.monthAdjuster = monthAdjuster;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"<"+dayOfMonthSpec+"/"+weekdaySpec+">";
    }

    /**
     * Day-of-month alignment that can skip months too short for the target day.
     */
    @Override
    public void alignField(Calendar calendar) {
        final int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int minTargetDay = nextMatchingDay(calendar);
        /*
         * Find first day within the month which satisfies the dayField.
         */
        // start at the month boundary
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // A target below the current day lies in the next month.
        if (minTargetDay < currentDayOfMonth) {
            // the month had advanced.
            monthAdjuster.rollForward(calendar);
        }

        // Only targets above 28 can miss a month, so otherwise one pass is enough. A target of 31
        // seen from January skips February and settles on March.
        int targetMonth = calendar.get(Calendar.MONTH);
        int targetYear = calendar.get(Calendar.YEAR);
        do {
            if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < minTargetDay) {
                // lookahead this months does not work. Skip forward.
                monthAdjuster.rollForward(calendar);
            }

            // check that the month satisfies the monthAdjuster.
            monthAdjuster.alignField(calendar);
            if (calendar.get(Calendar.MONTH) != targetMonth || calendar.get(Calendar.YEAR) != targetYear) {
                // another month was chosen, so the day is chosen again from its first day
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                minTargetDay = nextMatchingDay(calendar);
                targetMonth = calendar.get(Calendar.MONTH);
                targetYear = calendar.get(Calendar.YEAR);
            }

            // repeat while the month is too short for minTargetDay.
        } while (minTargetDay > 28 && calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < minTargetDay);

        // can just set the day of the month since it is guaranteed that it between 1-31.
        calendar.set(Calendar.DAY_OF_MONTH, minTargetDay);
    }

    /**
     * A result below the current day means next month. With both rules in the same month, the
     * smaller wins; when they are split, the one still in this month is the larger, so max picks
     * it.
     */
    private int nextMatchingDay(Calendar calendar) {
        int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int nextDayOfMonth = -1;
        int nextWeekday = -1;
        if (weekdaySpec != null) {
            nextWeekday = weekdaySpec.nextWeekdayDate(calendar);
        }
        if (dayOfMonthSpec != null) {
            nextDayOfMonth = dayOfMonthSpec.nextDayOfMonth(calendar);
        }
        int nextMinTargetDate = -1;
        if (weekdaySpec == null) {
            // only deals with days of months.
            return nextDayOfMonth;
        } else if (dayOfMonthSpec == null) {
            // only deals with weekdays.
            return nextWeekday;
        } else if ((nextDayOfMonth >= currentDayOfMonth) && (nextWeekday >= currentDayOfMonth)) {
            // both in the same month take smaller.
            nextMinTargetDate = Math.min(nextDayOfMonth, nextWeekday);
        } else if ((nextDayOfMonth < currentDayOfMonth) && (nextWeekday < currentDayOfMonth)) {
            // both in next month take now the smaller.
            nextMinTargetDate = Math.min(nextDayOfMonth, nextWeekday);
        } else {
            // one in next month. Just take the not limited.
            // in the case of one in the next month the current will always be the max value.
            nextMinTargetDate = Math.max(nextDayOfMonth, nextWeekday);
        }
        return nextMinTargetDate;
    }

    @Override
    public void rollForward(Calendar calendar) {
        // One day forward.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
}
