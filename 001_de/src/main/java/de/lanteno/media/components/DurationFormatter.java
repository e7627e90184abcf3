package de.lanteno.media.components;

import java.util.Locale;

/**
 * Formats a duration given in nanoseconds for display, in the largest unit that keeps it
 * at one or more (ns, µs, ms, s).
 */
public final class DurationFormatter {

    private DurationFormatter() {
    }

    public static String format(long nanos) {
        if (nanos < 1_000L) {
            return nanos + " ns";
        }
        if (nanos < 1_000_000L) {
            return String.format(Locale.ROOT, "%.1f µs", nanos / 1e3);
        }
        if (nanos < 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.1f ms", nanos / 1e6);
        }
        return String.format(Locale.ROOT, "%.2f s", nanos / 1e9);
    }
}
