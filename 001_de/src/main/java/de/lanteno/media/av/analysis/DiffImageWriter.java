/*
 * Compares one audio channel from each of two media sources and writes both waveforms and their
 * difference as a PNG to the output sink. writeDiffImage runs a separate audio-only analysis per
 * source, takes the left side of the channel mapping from sourceA and the right side from sourceB,
 * renders them with DiffImageRenderer and disposes both analysis results in a finally block. The
 * optional filterA and filterB times bound the analysis of both sources alike.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.base.Disposables;
import de.lanteno.base.Named2;
import de.lanteno.content.ByteSink;
import de.lanteno.content.IoSource;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.time.TimeValue;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffImageWriter {
    private static Logger log = LoggerFactory.getLogger(DiffImageWriter.class);

    private final AnalysisFactory factory;
    private final IoSource sourceA;
    private final IoSource sourceB;
    private final ByteSink output;
    private final ChannelMapping channelMapping;
    private final TimeValue filterA;
    private final TimeValue filterB;

    public DiffImageWriter(AnalysisFactory factory, IoSource sourceA, IoSource sourceB,
                           ByteSink output,
                           ChannelMapping channelMapping,
                           TimeValue filterA,
                           TimeValue filterB) {
        this.factory = factory;
        this.sourceA = sourceA;
        this.sourceB = sourceB;
        this.output = output;
        this.channelMapping = channelMapping;
        this.filterA = filterA;
        this.filterB = filterB;
    }

    @SneakyThrows
    public synchronized void writeDiffImage() {
        // Declared before the try so the finally block can dispose whatever was created; analysis2
        // stays null if the first analysis throws.
        AnalysisResult analysis1 = null, analysis2 = null;
        try {
            analysis1 = runAnalysis(sourceA);
            analysis2 = runAnalysis(sourceB);

            // Indexes come straight from the mapping, so a track index beyond the found tracks
            // makes List.get throw IndexOutOfBoundsException.
            Signal signal1 = analysis1.findTracks(null).get(channelMapping.getLeftTrack()).getChannelSignal(channelMapping.getLeftChannel());
            Signal signal2 = analysis2.findTracks(null).get(channelMapping.getRightTrack()).getChannelSignal(channelMapping.getRightChannel());

            String label1 = describeSource(sourceA) + " " + channelMapping.getLeftTrack() + ":" + channelMapping.getLeftChannel();
            String label2 = describeSource(sourceB) + " " + channelMapping.getRightTrack() + ":" + channelMapping.getRightChannel();
            DiffImageRenderer renderer = new DiffImageRenderer(label1, signal1, label2, signal2);
            log.debug("Writing results to " + output);

            final BufferedImage image = renderer.render();
            // OVERWRITE replaces existing output, and try-with-resources closes the stream even
            // when ImageIO.write throws.
            try (OutputStream out = new BufferedOutputStream(output.openStream(WriteOption.OVERWRITE))) {
                ImageIO.write(image, "PNG", out);
            }
        } finally {
            Disposables.disposeQuietly(analysis1);
            Disposables.disposeQuietly(analysis2);
        }
    }

    /**
     * Gives the row label a name when the source offers one, otherwise its URI.
     */
    private Object describeSource(IoSource source) {
        return source instanceof Named2 ? ((Named2) source).getName() : source.toUri();
    }

    private AnalysisResult runAnalysis(IoSource sourceToAnalyze) {
        final AnalyzerBuilder analyzerBuilder = Analyzer.builder()
                .setOptions(AnalysisOption.AUDIO_SIGNAL_ANALYSIS)
                .setComponentFactory(factory);

        final PipelineNode pipeline = factory.createPipeline(sourceToAnalyze);

        // Restricts the pipeline to audio streams before the signal analysis runs.
        pipeline.getFilters().setValue(StreamPredicates.audioType());

        final File tempRoot = new File(System.getProperty("java.io.tmpdir"));
        // Each run gets its own randomly named folder under the system temp directory, so the two
        // analyses never share a data folder.
        final File datadir = new File(tempRoot, UUID.randomUUID().toString());

        log.debug("Using analysis outdir " + datadir);

        final AnalyzerBuilder builder = analyzerBuilder.setSource(pipeline)
                .setDataFolder(FileUtils.toFolder(datadir));
        // filterA sets where analysis starts and filterB where it ends; a null value leaves that
        // bound unset.
        if (filterA != null) {
            builder.setAnalysisStart(filterA);
        }
        if (filterB != null) {
            builder.setAnalysisEnd(filterB);
        }
        final Analyzer analyzer = builder.build();
        return analyzer.analyze();
    }

}
