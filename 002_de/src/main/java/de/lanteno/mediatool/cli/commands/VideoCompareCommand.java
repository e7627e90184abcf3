/*
 * Command that runs a video comparison of two inputs into a report folder and can open the result
 * afterwards.
 */
package de.lanteno.mediatool.cli.commands;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.comparison.ComparisonBuilder;
import de.lanteno.media.components.comparison.ComparisonRunner;
import de.lanteno.mediatool.cli.OptionsQualifier;

import java.awt.Desktop;

import javax.inject.Inject;

public class VideoCompareCommand
    implements Runnable
{
    @Inject
    @OptionsQualifier
    private VideoCompareOptions options;

    @Override
    public void run()
    {
        // Exactly two positional inputs are required; otherwise IllegalStateException is thrown
        // before any work starts.
        Preconditions.checkState(options.inputFiles.size() == 2, "Need exactly two input files but got " + options.inputFiles.size());

        // Each option is passed to its builder setter as it is, so maxDuration may be null when -d
        // was not given.
        ComparisonBuilder builder = ComparisonBuilder.of(options.inputFiles.get(0), options.inputFiles.get(1))
            .startOffset(options.startOffset)
            .maxDuration(options.maxDuration)
            .outputFolder(options.outputFolder)
            .createThumbnails(options.createThumbnails)
            .thumbnailResolution(options.thumbnailResolution)
            .computePsnr(options.computePsnr)
            .computeDiffImages(options.computeDiffImages)
            .diffPsnrThreshold(options.diffPsnrThreshold)
            .build();

        final ComparisonRunner comparisonRunner = new ComparisonRunner(builder);
        try
        {
            comparisonRunner.run();

            if(options.autoOpen)
            {
                // Opens whatever getResult points to after the run; nothing is opened when the run
                // throws.
                Desktop.getDesktop().browse(comparisonRunner.getResult().toUri());
            }
        }
        catch(Exception e)
        {
            // Any failure is rethrown unchecked for MainCommand to log.
            throw new RuntimeException("Video comparison failed: " + e.getMessage(), e);
        }
    }
}
