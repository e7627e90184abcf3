/*
 * Lets JCommander turn an option string into a ChannelMapping: convert delegates to parse, which
 * passes the text unchanged to ChannelMapping.parse.
 */
package de.lanteno.mediatool.cli;

import com.beust.jcommander.IStringConverter;

import de.lanteno.media.av.analysis.ChannelMapping;

@SuppressWarnings("javadoc")
public class ChannelMappingConverter implements IStringConverter<ChannelMapping> {
    public ChannelMapping parse(String value) {
        return ChannelMapping.parse(value);
    }

    @Override
    public ChannelMapping convert(String value) {
        return parse(value);
    }
}
