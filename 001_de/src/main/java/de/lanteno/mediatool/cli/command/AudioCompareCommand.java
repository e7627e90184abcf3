/*
 * Compares the audio of exactly two inputs. It checks the count, builds a DiffImageWriter from the
 * parsed options and a new FFmpegFactory, and writes the diff image to the output file. When
 * auto-open is set, it opens that file with the desktop browser.
 */
package de.lanteno.mediatool.cli.command;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.factory.FFmpegFactory;
import de.lanteno.media.av.analysis.DiffImageWriter;
import de.lanteno.mediatool.cli.OptionsQualifier;

import java.awt.Desktop;
import java.io.IOException;

import javax.inject.Inject;

public class AudioCompareCommand implements Runnable {
    @Inject
    @OptionsQualifier
    private AudioCompareOptions options;

    @Override
    public void run() {
        // The check fails before any work, for example three inputs give IllegalStateException
        // "Need exactly two input files but got 3".
        Preconditions.checkState(options.inputFiles.size() == 2,
                "Need exactly two input files but got " + options.inputFiles.size());

        DiffImageWriter w = new DiffImageWriter(new FFmpegFactory(),
                options.inputFiles.get(0),
                options.inputFiles.get(1),
                options.outputFile,
                options.channelMapping,
                options.startOffset,
                options.maxDuration);
        try {
            w.writeDiffImage();

            if (options.autoOpen) {
                Desktop.getDesktop().browse(options.outputFile.toUri());
            }

        }
        catch (IOException e) {
            // IOException from writing or browsing is wrapped unchecked, since run cannot throw
            // checked exceptions; MediaToolApp logs it and sets exit status 1.
            throw new RuntimeException("Comparison failed: " + e.getMessage(), e);
        }
    }
}
