/*
 * JCommander converter that turns an option string into a ChannelMapping by delegating to
 * ChannelMapping.parse; parse errors pass through unchanged.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.av.analysis.ChannelMapping;

public class ChannelMappingConverter implements IStringConverter<ChannelMapping>
{
    public ChannelMapping parse(String value)
    {
        return ChannelMapping.parse(value);
    }

    @Override
    public ChannelMapping convert(String value)
    {
        return parse(value);
    }
}
