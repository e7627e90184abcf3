/*
 * Reads a duration option as a decimal number of seconds: "90.5" becomes
 * TimeValue.fromSeconds(90.5), and text that is not a number throws NumberFormatException.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.av.time.TimeValue;

@SuppressWarnings("javadoc")
public class DurationConverter implements IStringConverter<TimeValue> {
    public TimeValue parse(String value) {
        return TimeValue.fromSeconds(Double.valueOf(value));
    }

    @Override
	public TimeValue convert(String value) {
        return parse(value);
    }
}
