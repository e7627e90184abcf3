package de.lanteno.apple.clip;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.math.BigDecimal;

/**
 * FCPXML time values: rational seconds written as "n/ds", or "ns" for whole seconds.
 */
public final class ClipFactory {

    private ClipFactory() {
    }

    /**
     * For example 5 ticks at 1001/30000 give "5005/30000s", and 50 ticks at 1/25 give "2s".
     */
    public static String formatTime(TimeValue time) {
        long numerator = time.ticks * time.timebase.getNumerator();
        long denominator = time.timebase.getDenominator();
        if (numerator % denominator == 0) {
            return (numerator / denominator) + "s";
        }
        return numerator + "/" + denominator + "s";
    }

    /**
     * Reads "n/ds", "ns" or decimal seconds such as "1.5s"; null gives null.
     */
    public static TimeValue parseTime(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.endsWith("s")) {
            value = value.substring(0, value.length() - 1);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            return TimeValue.of(Long.parseLong(value.substring(0, slash).trim()),
                    TimeBase.of(1L, Long.parseLong(value.substring(slash + 1).trim())));
        }
        BigDecimal seconds = new BigDecimal(value);
        if (seconds.scale() <= 0) {
            return TimeValue.ofTicks(seconds.longValueExact());
        }
        long denominator = BigDecimal.TEN.pow(seconds.scale()).longValueExact();
        return TimeValue.of(seconds.unscaledValue().longValueExact(), TimeBase.of(1L, denominator));
    }
}
