package de.lanteno.media.components.thumbnail;

import de.lanteno.file.FileHelper;
import de.lanteno.media.av.Resolution2;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.comparison.ComparisonAnalyzer;
import de.lanteno.media.components.comparison.ThumbnailSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Compares the source and the target of a thumbnail run frame by frame with the media engine's
 * comparison analyzer and writes its HTML report into the report folder. PSNR and difference
 * images share one switch there, so either request turns it on.
 */
public class ComparisonTask {

    private final ThumbnailSettings settings;
    private Path report;

    public ComparisonTask(ThumbnailSettings settings) {
        this.settings = settings;
    }

    public void analyze() throws IOException {
        ThumbnailSet.Builder builder = ThumbnailSet.builder(
                FileHelper.toContent(new File(settings.getSource().toUri())),
                FileHelper.toContent(new File(settings.getTarget().toUri())))
                .setStartTime(RationalTime.of(settings.getOffset()))
                .setReportFolder(settings.getReportFolder())
                .setThumbnailSize(Resolution2.of3(settings.getSize().getWidth(), settings.getSize().getHeight()))
                .setThumbnailsEnabled(settings.isThumbnails())
                .setDiffsEnabled(settings.isDifferences() || settings.isComputePsnr())
                .setForceRebuild(settings.isForceRebuild())
                .setThreshold(settings.getThreshold());
        // the interval is the longest stretch analysed, counted from the offset
        if (settings.getInterval() != null) {
            builder.setEndTime(RationalTime.of(settings.getOffset().plus(settings.getInterval())));
        }
        ComparisonAnalyzer analyzer = new ComparisonAnalyzer(builder.build());
        analyzer.analyze();
        report = Paths.get(analyzer.getIndexFile().toUri());
    }

    /**
     * The report's index page; null before analyze has run.
     */
    public Path getReport() {
        return report;
    }
}
