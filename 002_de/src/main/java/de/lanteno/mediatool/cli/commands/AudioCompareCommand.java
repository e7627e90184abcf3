/*
 * Command that writes an audio difference graph for two input files and can open the graph
 * afterwards.
 */
package de.lanteno.mediatool.cli.commands;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.factory.MediaFactory;
import de.lanteno.media.av.analysis.DiffImageWriter;
import de.lanteno.mediatool.cli.OptionsQualifier;

import java.awt.Desktop;
import java.io.IOException;

import javax.inject.Inject;

public class AudioCompareCommand
    implements Runnable
{
    @Inject
    @OptionsQualifier
    private AudioCompareOptions options;

    @Override
    public void run()
    {
        // Exactly two positional inputs are required; any other count throws IllegalStateException
        // before any work starts.
        Preconditions.checkState(options.inputFiles.size() == 2, "Need exactly two input files but got " + options.inputFiles.size());

        // The first input is compared against the second, using the channel mapping, start offset
        // and optional maximum duration from the options.
        DiffImageWriter writer = new DiffImageWriter(new MediaFactory(), options.inputFiles.get(0), options.inputFiles.get(1), options.outputFile, options.channelMapping, options.startOffset, options.maxDuration);
        try
        {
            writer.writeDiffImage();

            if(options.autoOpen)
            {
                Desktop.getDesktop().browse(options.outputFile.toUri());
            }
        }
        catch(IOException e)
        {
            // The IOException becomes unchecked, so MainCommand's catch logs it.
            throw new RuntimeException("Comparison failed: " + e.getMessage(), e);
        }
    }
}
