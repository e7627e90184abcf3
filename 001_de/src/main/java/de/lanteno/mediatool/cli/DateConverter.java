/*
 * Parses date options with java.sql.Timestamp.valueOf, so the text must be in the form
 * yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other text throws IllegalArgumentException.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import java.sql.Timestamp;
import java.util.Date;

@SuppressWarnings("javadoc")
public class DateConverter implements IStringConverter<Date> {
    public Date parse(String value) {
        return Timestamp.valueOf(value);
    }

    @Override
	public Date convert(String value) {
        return parse(value);
    }
}
