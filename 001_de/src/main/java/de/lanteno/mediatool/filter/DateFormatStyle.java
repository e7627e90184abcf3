/*
 * Named date formatter choices. DATE_ONLY formats a short date with no time part. SHORT, MEDIUM
 * and LONG pair a date of that length with a short time.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.ui.date.DateFormatter;

import java.time.format.FormatStyle;

public enum DateFormatStyle {
    DATE_ONLY(DateFormatter.create(FormatStyle.SHORT, null)),
    SHORT(DateFormatter.create(FormatStyle.SHORT, FormatStyle.SHORT)),
    MEDIUM(DateFormatter.create(FormatStyle.MEDIUM, FormatStyle.SHORT)),
    LONG(DateFormatter.create(FormatStyle.LONG, FormatStyle.SHORT)),;

    private final DateFormatter formatter;

    private DateFormatStyle(DateFormatter formatter) {
        this.formatter = formatter;
    }

    public DateFormatter getFormatter() {
        return formatter;
    }
}
