/*
 * JCommander converter for Resolution options, such as -ts of the video comparison, delegating all
 * parsing to Resolution.parse.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.codec.Resolution;

public class ResolutionConverter implements IStringConverter<Resolution>
{
    public Resolution parse(String value)
    {
        return Resolution.parse(value);
    }

    @Override
    public Resolution convert(String value)
    {
        return parse(value);
    }
}
