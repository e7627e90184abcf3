package de.lanteno.scheduling.job.cron;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.NavigableSet;
import java.util.TreeSet;

class ValueSetField implements CalendarStep {

    /**
     * Sorted, so ceiling finds the next allowed value and first gives the wrap-around value.
     */
    NavigableSet<Integer> values = new TreeSet<Integer>();
    int field;
    CalendarStep next = null;

    protected ValueSetField(int field, int min, int max, int... values) {
        super();
        // An empty spec is rejected. Each value must lie in [min, max], and duplicates collapse.
        Preconditions.checkArgument(values.length > 0, "spec is empty");
        this.field = field;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            Preconditions.checkArgument(value >= min, "argument to small, " + value + "<" + min);
            Preconditions.checkArgument(value <= max, "argument to big, " + value + ">" + max);
            this.values.add(value);
        }
    }

    /**
     * Chains the field. For example, the minutes field has hours as next field.
     */
    void setNext(CalendarStep next) {
        this.next = next;
    }

    // Helper methods.

    static int[] rangeTo(int to) {
        // rangeTo(3) yields {0, 1, 2, 3}.
        int[] result = new int[to + 1];
        for (int i = 0; i <= to; i++) {
            result[i] = i;
        }
        return result;
    }

    static int[] rangeBetween(int from, int to) {
        // rangeBetween(1, 31) yields the 31 values 1..31.
        int[] result = new int[to - from + 1];
        for (int i = from; i <= to; i++) {
            result[i - from] = i;
        }
        return result;
    }

    @Override
    public void resolve(Calendar cal) {
        Integer min = values.ceiling(new Integer(cal.get(field)));

        // A value beyond this period's actual maximum counts as absent.
        if (min != null && min <= cal.getActualMaximum(field)) {
            // adjust current field
            cal.set(field, min.intValue());
            long before = cal.getTimeInMillis();
            next.resolve(cal);
            if (cal.getTimeInMillis() != before) {
                // A coarser field moved ahead, so this field starts again at its smallest value.
                cal.set(field, values.first().intValue());
            }
            return;
        }
        // take the first value of the current field
        int i = values.first().intValue();
        cal.set(field, i);
        // now roll next field, because the current one can not contain the
        // value we focus on ...
        next.roll(cal);
        next.resolve(cal);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }

    @Override
    public void roll(Calendar cal) {
        // Calendar carries any overflow into the higher fields.
        cal.add(field, 1);
    }
}
