/*
 * Converts the date option text to a Date through java.sql.Timestamp.valueOf, which accepts
 * yyyy-mm-dd hh:mm:ss[.fffffffff] and throws IllegalArgumentException otherwise.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import java.sql.Timestamp;
import java.util.Date;

public class DateConverter
    implements IStringConverter<Date>
{
    public Date parse(String fileName)
    {
        return Timestamp.valueOf(fileName);
    }

    @Override
    public Date convert(String value)
    {
        return parse(value);
    }
}
