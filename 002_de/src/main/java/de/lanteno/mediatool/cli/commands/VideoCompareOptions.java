/*
 * Option fields JCommander fills for the video comparison, each passed unchanged to the comparison
 * builder.
 */
package de.lanteno.mediatool.cli.commands;

import com.beust.jcommander.Parameter;

import de.lanteno.content.IoSource;
import de.lanteno.content.Folder;
import de.lanteno.media.codec.Resolution;
import de.lanteno.media.av.common.Timestamp2;

import java.util.ArrayList;
import java.util.List;

public class VideoCompareOptions
{
    /**
     * Required positional inputs, converted by FileConverter; VideoCompareCommand further demands
     * exactly two.
     */
    @Parameter(required = true, description =  "Input files")
    public List<IoSource> inputFiles = new ArrayList<>();

    /**
     * Required and converted by FolderConverter, so an IOException there surfaces as
     * StorageException.
     */
    @Parameter(names = {"-o", "--output-folder"}, required = true, description = "Output folder for the generated report")
    public Folder outputFolder;

    @Parameter(names = {"-ct", "--create-thumbnails"}, description = "Create thumbnails or not")
    public boolean createThumbnails = true;

    @Parameter(names = {"-p", "--compute-psnr"}, description = "Compute psnr or not")
    public boolean computePsnr = true;

    @Parameter(names = {"-di", "--compute-diff-images"}, description = "Compute diff images or not")
    public boolean computeDiffImages = true;

    @Parameter(names = {"-dt", "--diff-psnr-threshold"}, description = "Threshold that triggers diff image computation if below this number")
    public float diffPsnrThreshold = 30.0f;

    /**
     * The start offset and maximum duration are read as seconds through DurationConverter;
     * maxDuration stays null unless -d is given.
     */
    @Parameter(names = {"-s", "--start-offset"}, description = "Analyze files starting from this offset")
    public Timestamp2 startOffset = Timestamp2.ZERO;

    @Parameter(names = {"-d", "--max-duration"}, description = "Stop analysis when this analysis duration was reached")
    public Timestamp2 maxDuration;

    /**
     * Defaults to 160 by 90; -ts text goes through ResolutionConverter to Resolution.parse.
     */
    @Parameter(names = {"-ts", "--thumbnail-resolution"}, description = "Resolution of thumbnails to create")
    public Resolution thumbnailResolution = Resolution.of(160, 90);

    @Parameter(names = {"-a", "--auto-open"}, description = "Automatically open output file for the generated report")
    public boolean autoOpen = true;

    /**
     * Checked by MainCommand, which prints this command's usage and exits when the flag is set.
     */
    @Parameter(names = {"-h", "--help"}, description = "Print usage info", help = true)
    public boolean help = false;
}
