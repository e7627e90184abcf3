/*
 * Formats temporals through a native NSDateFormatter: the java.time styles are mapped to native
 * styles once, and each call first reduces its argument to seconds since the epoch, then asks the
 * native formatter for the string.
 */
package de.lanteno.ui.date;

import de.lanteno.apple.frameworks.jni.foundation.NSDateFormatter;
import de.lanteno.apple.frameworks.jni.foundation.NSLocale;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NativeDateFormatter implements DateFormatter {
    private final NSDateFormatter formatter = NSDateFormatter.allocAndInit();

    NativeDateFormatter(@Nonnull FormatStyle dateStyle, @Nullable FormatStyle timeStyle) {
        formatter.setDateStyle(toNSStyle(dateStyle));
        // A null time style maps to no style, so only the date is shown.
        formatter.setTimeStyle(toNSStyle(timeStyle));
        formatter.setLocale(NSLocale.autoupdatingCurrentLocale());
    }

    private static NSDateFormatter.NSDateFormatterStyle toNSStyle(@Nullable FormatStyle dateStyle) {
        if (dateStyle == null) {
            return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterNoStyle;
        }

        switch (dateStyle) {
            case SHORT : return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterShortStyle;
            case MEDIUM : return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterMediumStyle;
            case LONG : return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterLongStyle;
            case FULL : return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterFullStyle;
            // Any other value also maps to no style; the four named cases cover every FormatStyle
            // constant.
            default : return NSDateFormatter.NSDateFormatterStyle.NSDateFormatterNoStyle;
        }
    }

    /**
     * Resolves in order: an instant field as is; else date with hour, date alone at start of day,
     * or time alone on today's date, each in the temporal's zone or the system default when it has
     * none. For example, a LocalTime of 09:30 becomes today at 09:30 in the default zone.
     */
    private static long toEpochSecond2(TemporalAccessor accessor) {
        if (accessor.isSupported(ChronoField.INSTANT_SECONDS)) {
            return accessor.getLong(ChronoField.INSTANT_SECONDS);
        }

        ZoneId zone = accessor.query(TemporalQueries.zoneId());
        if (zone == null) {
            zone = ZoneId.systemDefault();
        }
        if (accessor.isSupported(ChronoField.HOUR_OF_DAY) && accessor.isSupported(ChronoField.DAY_OF_MONTH)) {
            LocalDateTime localDateTime = LocalDateTime.from(accessor);
            return localDateTime.atZone(zone).toEpochSecond();
        }
        if (accessor.isSupported(ChronoField.DAY_OF_MONTH)) {
            LocalDate localDate = LocalDate.from(accessor);
            return localDate.atStartOfDay(zone).toEpochSecond();
        }
        if (accessor.isSupported(ChronoField.HOUR_OF_DAY)) {
            LocalTime localTime = LocalTime.from(accessor);
            return localTime.atDate(LocalDate.now()).atZone(zone).toEpochSecond();
        }
        // Reached for temporals with none of these fields, such as a YearMonth or a DayOfWeek.
        throw new IllegalArgumentException("Cannot convert temporal to epoch second");
    }

    @Override
    public String format(TemporalAccessor date) {
        return formatter.stringFromDate(toEpochSecond2(date));
    }
}
