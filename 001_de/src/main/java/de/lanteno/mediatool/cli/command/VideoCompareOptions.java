/*
 * Holds the options of the video-compare command as JCommander fills them. Each field is passed
 * one-to-one into the ThumbnailSettings builder in VideoCompareCommand.
 */
package de.lanteno.mediatool.cli.command;

import com.beust.jcommander.Parameter;

import de.lanteno.content.Folder;
import de.lanteno.content.IoSource;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.av.time.TimeValue;

import java.util.ArrayList;
import java.util.List;

public class VideoCompareOptions {
    /**
     * Required positional inputs; the command accepts exactly two, taken in order as the first and
     * second file.
     */
    @Parameter(required = true, description = "Input files")
    public List<IoSource>  inputFiles         = new ArrayList<>();

    /**
     * Required, so the command line is rejected without -o; the value goes to setReportFolder.
     */
    @Parameter(names = { "-o", "--output-folder" }, required = true, description = "Output folder for the generated report")
    public Folder          outputFolder;

    /**
     * Thumbnails, PSNR and diff images are all on by default.
     */
    @Parameter(names = { "-ct", "--create-thumbnails" }, description = "Create thumbnails or not")
    public boolean         createThumbnails     = true;

    @Parameter(names = { "-p", "--compute-psnr" }, description = "Compute psnr or not")
    public boolean         computePsnr          = true;

    @Parameter(names = { "-di", "--compute-diff-images" }, description = "Compute diff images or not")
    public boolean         computeDiffImages    = true;

    /**
     * Goes to setThreshold; the default is 30.0, and -dt 25 would lower it to 25.0.
     */
    @Parameter(names = { "-dt", "--diff-psnr-threshold" }, description = "Threshold that triggers diff image computation if below this number")
    public float           diffPsnrThreshold    = 30.0f;

    /**
     * Analysis starts at zero unless -s is given.
     */
    @Parameter(names = { "-s", "--start-offset" }, description = "Analyze files starting from this offset")
    public TimeValue       startOffset          = TimeValue.ZERO;

    /**
     * Stays null when -d is absent and is passed as is to setInterval.
     */
    @Parameter(names = { "-d", "--max-duration" }, description = "Stop analysis when this analysis duration was reached")
    public TimeValue       maxDuration          = null;

    /**
     * Thumbnails are 160 by 90 unless -ts gives another size.
     */
    @Parameter(names = { "-ts", "--thumbnail-resolution" }, description = "Resolution of thumbnails to create")
    public Resolution      thumbnailResolution  = Resolution.of(160, 90);

    @Parameter(names = { "-a", "--auto-open" }, description = "Automatically open output file for the generated report")
    public boolean         autoOpen             = true;

    /**
     * help = true makes this a help option; MediaToolApp prints this command's usage when it is
     * set.
     */
    @Parameter(names = { "-h", "--help" }, description = "Print usage info", help = true)
    public boolean         help                 = false;
}
