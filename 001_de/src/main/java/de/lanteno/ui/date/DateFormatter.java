/*
 * Picks a date formatter per platform: the native NSDateFormatter-backed one when Platform.isMac()
 * is true, otherwise the java.time one; both take the same styles.
 */
package de.lanteno.ui.date;

import de.lanteno.process.Platform;

import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DateFormatter {
    static DateFormatter create(@Nonnull FormatStyle dateStyle, @Nullable FormatStyle timeStyle) {
        if (Platform.isMac()) {
            return new NativeDateFormatter(dateStyle, timeStyle);
        }
        return new JavaDateFormatter(dateStyle, timeStyle);
    }

    String format(TemporalAccessor x);
}
