/*
 * Holds the command-line settings for a transcode command, filled in by JCommander using "="
 * between option and value, such as "-p=NAME". The input and output paths are required, while the
 * preset name, repeat and warmup counts, start offset and duration limit have defaults.
 * TranscodeRunner reads these fields on every run, and it writes presetFileHandle itself when a
 * preset file is given.
 */
package de.lanteno.mediatool.cli.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

import de.lanteno.media.av.common.Timestamp2;

import java.io.File;

@Parameters(commandDescription = "Transcode media files with presets", separators = "=")
public class TranscodeOptions {

	@Parameter(names = { "-i", "--input-file" }, required = true,
					description = "Input file for transcoding")
	public String    inputFile;

	@Parameter(names = { "-o", "--output-file" }, required = true,
					description = "Output file for transcoding")
	public String    outputFile;

	@Parameter(names = { "-p", "--preset" }, description = "Name of transcoding preset to use")
	public String    preset         = "ProRes 422";

	/**
	 * When set, this file is used instead of the named preset.
	 */
	@Parameter(names = { "-pf", "--preset-file" },
					description = "File to read transcoding settings from")
	public String    presetFile;
	/**
	 * Not a command-line option: resolvePreset fills it from presetFile on each run.
	 */
	public File      presetFileHandle;

	/**
	 * The loop runs repeatCount + warmupCount + 1 times, so 0 still gives a single transcode.
	 */
	@Parameter(names = { "-r",
					"--repeat" }, description = "Number of times to repeat the transcoding for performance-tests")
	public int       repeatCount    = 0;

	@Parameter(names = { "-w",
					"--warmup" }, description = "Number of times to repeat the transcoding before actually measuring")
	public int       warmupCount    = 0;

	@Parameter(names = { "-s", "--start-offset" }, description = "Starting transcoding from this offset")
	public Timestamp2 startOffset    = Timestamp2.ZERO;

	/**
	 * Null means no limit; any non-null value switches the preset's scaling to GIVEN_LIMITS.
	 */
	@Parameter(names = { "-d", "--max-duration" }, description = "Limit transcoding to this amount of time")
	public Timestamp2 maxDuration    = null;

	@Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
	public boolean   showHelp       = false;
}
