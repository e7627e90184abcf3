/*
 * Compares the video of exactly two inputs. It builds ThumbnailSettings from the parsed options
 * and runs a ComparisonTask over them. When auto-open is set, it opens the report that analyze
 * wrote with the desktop browser.
 */
package de.lanteno.mediatool.cli.command;

import com.google.common.base.Preconditions;

import de.lanteno.media.components.thumbnail.ComparisonTask;
import de.lanteno.media.components.thumbnail.ThumbnailSettings;
import de.lanteno.mediatool.cli.OptionsQualifier;

import java.awt.Desktop;

import javax.inject.Inject;

public class VideoCompareCommand implements Runnable {
    @Inject
    @OptionsQualifier
    private VideoCompareOptions options;

    @Override
    public void run() {
        // The check fails before any work, for example a single input gives "Need exactly two
        // input files but got 1".
        Preconditions.checkState(options.inputFiles.size() == 2,
                "Need exactly two input files but got " + options.inputFiles.size());

        ThumbnailSettings s = ThumbnailSettings.builder(options.inputFiles.get(0),
                options.inputFiles.get(1))
                        .setOffset(options.startOffset)
                        .setInterval(options.maxDuration)
                        .setReportFolder(options.outputFolder)
                        .setThumbnails(options.createThumbnails)
                        .setSize(options.thumbnailResolution)
                        .computePsnr(options.computePsnr)
                        .setDifferences(options.computeDiffImages)
                        .setThreshold(options.diffPsnrThreshold)
                        .build();
        ComparisonTask t = new ComparisonTask(s);
        try {
            t.analyze();

            if (options.autoOpen) {
                Desktop.getDesktop().browse(t.getReport().toUri());
            }

        }
        catch (Exception e) {
            // Any exception, checked or not, is wrapped with the message "Video comparison
            // failed"; MediaToolApp logs it and sets exit status 1.
            throw new RuntimeException("Video comparison failed: " + e.getMessage(), e);
        }
    }
}
