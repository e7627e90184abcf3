/*
 * Holds the options of the audio-compare command as JCommander fills them; the unnamed parameter
 * collects every positional argument.
 */
package de.lanteno.mediatool.cli.command;

import com.beust.jcommander.Parameter;

import de.lanteno.content.IoSource;
import de.lanteno.media.av.analysis.ChannelMapping;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;

public class AudioCompareOptions {
    /**
     * Each positional argument is converted to an IoSource; the command accepts exactly two, taken
     * in order as the first and second file.
     */
    @Parameter(description = "Input files")
    public List<IoSource> inputFiles        = new ArrayList<>();

    @Parameter(names = { "-o", "--output-file" }, description = "Output file for the generated graph")
    public IoSource       outputFile;

    @Parameter(names = { "-m", "--channel-mapping" }, description = "Specification which two audio channels are to be compared")
    public ChannelMapping channelMapping = ChannelMapping.parse("0.0:0.0");

    @Parameter(names = { "-a", "--auto-open" }, description = "Automatically open output file for the generated graph")
    public boolean        autoOpen       = true;

    @Parameter(names = { "-s", "--start-offset" }, description = "Analyze files starting from this offset")
    public TimeValue      startOffset    = TimeValue.ZERO;

    /**
     * Stays null when -d is absent and is passed as is to DiffImageWriter.
     */
    @Parameter(names = { "-d", "--max-duration" }, description = "Stop analysis when this analysis duration was reached")
    public TimeValue      maxDuration    = null;

    /**
     * help = true makes this a help option; MediaToolApp prints this command's usage when it is
     * set.
     */
    @Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
    public boolean        help           = false;
}
