/*
 * Option fields JCommander fills for the audio comparison, with their defaults.
 */
package de.lanteno.mediatool.cli.commands;

import com.beust.jcommander.Parameter;

import de.lanteno.content.IoSource;
import de.lanteno.media.av.analysis.ChannelMapping;
import de.lanteno.media.av.common.Timestamp2;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line options used by {@link AudioCompareCommand}
 */
public class AudioCompareOptions
{
    /**
     * Positional arguments, each converted to an IoSource by FileConverter.
     */
    @Parameter(description =  "Input files")
    public List<IoSource> inputFiles = new ArrayList<>();

    /**
     * No default; stays null when -o is omitted.
     */
    @Parameter(names = {"-o", "--output-file"}, description = "Output file for the generated graph")
    public IoSource outputFile;

    /**
     * Used unless -m is given; parsed with the same ChannelMapping.parse that
     * ChannelMappingConverter calls.
     */
    @Parameter(names = {"-m", "--channel-mapping"}, description = "Specification which two audio channels are to be compared")
    public ChannelMapping channelMapping = ChannelMapping.parse("0.0:0.0");

    @Parameter(names = {"-a", "--auto-open"}, description = "Automatically open output file for the generated graph")
    public boolean autoOpen = true;

    /**
     * Offsets and durations are read as seconds through DurationConverter, so -s 12.5 sets an
     * offset of 12.5 seconds.
     */
    @Parameter(names = {"-s", "--start-offset"}, description = "Analyze files starting from this offset")
    public Timestamp2 startOffset = Timestamp2.ZERO;

    @Parameter(names = {"-d", "--max-duration"}, description = "Stop analysis when this analysis duration was reached")
    public Timestamp2 maxDuration;

    @Parameter(names = {"-h", "--help"}, description = "Print usage info", help = true)
    public boolean help = false;
}
