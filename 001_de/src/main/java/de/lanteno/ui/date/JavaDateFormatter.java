/*
 * Formats temporals with a java.time localized formatter whose styles, locale and zone are fixed
 * when the instance is built.
 */
package de.lanteno.ui.date;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JavaDateFormatter implements DateFormatter {
    private final DateTimeFormatter formatter;

    JavaDateFormatter(@Nonnull FormatStyle dateStyle, @Nullable FormatStyle timeStyle) {
        // A null time style gives a date-only pattern; default locale and zone are read once here,
        // and the zone lets an Instant be formatted.
        if (timeStyle == null) {
            this.formatter = DateTimeFormatter.ofLocalizedDate(dateStyle).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());
        } else {
            this.formatter = DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault());
        }
    }

    @Override
    public String format(TemporalAccessor date) {
        return formatter.format(date);
    }
}
