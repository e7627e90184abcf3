/*
 * Reads the option as a number of seconds, so 2.5 becomes a Timestamp2 of 2.5 seconds; non-numeric
 * text throws NumberFormatException.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.av.common.Timestamp2;

public class DurationConverter implements IStringConverter<Timestamp2>
{
    public Timestamp2 parse(String value)
    {
        return Timestamp2.fromSeconds(Double.valueOf(value));
    }

    @Override
    public Timestamp2 convert(String value)
    {
        return parse(value);
    }
}
