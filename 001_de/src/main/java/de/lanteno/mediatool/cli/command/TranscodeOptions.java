/*
 * Holds the command-line options of the transcode command, filled in by JCommander from arguments
 * written as name=value because the separator is '='. Only the input and output files are
 * required, and the preset name has a default. presetFile is not parsed from the command line; the
 * runner sets it from presetFilePath when it builds the preset.
 */
package de.lanteno.mediatool.cli.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import de.lanteno.media.av.time.TimeValue;

import java.io.File;

@Parameters(commandDescription = "Transcode media files with presets", separators = "=")
public class TranscodeOptions {

    @Parameter(names = {"-i", "--input-file"}, required = true, description = "Input file for transcoding")
    public String inputFile;

    @Parameter(names = {"-o", "--output-file"}, required = true, description = "Output file for transcoding")
    public String outputFile;

    /**
     * Ignored whenever presetFilePath is given, because a preset file takes priority over a preset
     * name.
     */
    @Parameter(names = {"-p", "--preset"}, description = "Name of transcoding preset to use")
    public String preset = "ProRes 422";

    @Parameter(names = {"-pf", "--preset-file"}, description = "File to read transcoding settings from")
    public String presetFilePath;

    /**
     * Stays null until a preset is built from presetFilePath.
     */
    public File presetFile;

    /**
     * The runner does repeatCount + warmupCount + 1 runs. With repeat 3 and warmup 1 that is five
     * runs: the first is a warmup and four are timed.
     */
    @Parameter(names = {"-r", "--repeat"}, description = "Number of times to repeat the transcoding for performance-tests")
    public int repeatCount = 0;

    @Parameter(names = {"-w", "--warmup"}, description = "Number of times to repeat the transcoding before actually measuring")
    public int warmupCount = 0;

    /**
     * Any offset other than ZERO switches the preset to GIVEN_LIMITS.
     */
    @Parameter(names = {"-s", "--start-offset"}, description = "Starting transcoding from this offset")
    public TimeValue startOffset = TimeValue.ZERO;

    /**
     * Null means no duration limit.
     */
    @Parameter(names = { "-d", "--max-duration" }, description = "Limit transcoding to this amount of time")
    public TimeValue maxDuration = null;

    @Parameter(names = {"-h", "--help"}, description = "Print usage info", help = true)
    public boolean help = false;
}
