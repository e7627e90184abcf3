/*
 * Compares one audio channel from each of two sources and saves their difference as a PNG image.
 * writeDiffImage analyzes each source in turn through analyze. It then picks the channel the
 * mapping names on each side: the from-stream and from-channel in source A, the to-stream and
 * to-channel in source B. It hands both channels to DiffRenderer and writes the image over the
 * output target. Both analyses are disposed in a finally block, whether rendering and writing
 * succeed or not.
 */
package de.lanteno.media.av.analysis;

import de.lanteno.base.Disposables;
import de.lanteno.base.Named2;
import de.lanteno.content.IoSource;
import de.lanteno.io.FileTarget;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.TrackPredicates;
import de.lanteno.media.av.pipeline.FilterControl;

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

    private final AnalysisSession pipeline;
    private final IoSource sourceA;
    private final IoSource sourceB;
    private final FileTarget output;
    private final ChannelMapping mapping;
    /**
     * Used as the start window of both analyses, source A's and source B's alike; null leaves the
     * start unset.
     */
    private final Timestamp2 filterA;
    /**
     * Used as the end window of both analyses; null leaves the end unset.
     */
    private final Timestamp2 filterB;

    public DiffImageWriter(AnalysisSession pipeline, IoSource sourceA, IoSource sourceB, FileTarget output, ChannelMapping mapping, Timestamp2 filterA, Timestamp2 filterB) {
        this.pipeline = pipeline;
        this.sourceA = sourceA;
        this.sourceB = sourceB;
        this.output = output;
        this.mapping = mapping;
        this.filterA = filterA;
        this.filterB = filterB;
    }

    /**
     * Lombok rethrows checked exceptions, such as an IOException from the image writer, without a
     * throws clause; synchronized lets only one call per instance run at a time.
     */
    @SneakyThrows
    public synchronized void writeDiffImage() {
        // Each stays null until its analysis returns, so the finally block disposes just those
        // that were created.
        MediaAnalysis analysisA = null, analysisB = null;
        try {
            analysisA = analyze(sourceA);
            analysisB = analyze(sourceB);

            // Source A is read at the mapping's from side and source B at its to side; the null
            // argument goes to getAudioGroups unchanged.
            final AudioFrameGroup group1 = analysisA.getAudioGroups(null).get(mapping.getFromStream());
            final ChannelBuffer channel1 = group1.getChannel(mapping.getFromChannel());

            final AudioFrameGroup group2 = analysisB.getAudioGroups(null).get(mapping.getToStream());
            final ChannelBuffer channel2 = group2.getChannel(mapping.getToChannel());

            // Labels put a colon between stream and channel, unlike the dot in ChannelMapping
            // text: a source named a.wav with mapping 0.1:1.0 gives the first title a.wav 0:1.
            DiffRenderer renderer = new DiffRenderer(labelOf(sourceA) + " " + mapping.getFromStream() + ":" + mapping.getFromChannel(), channel1,
                labelOf(sourceB) + " " + mapping.getToStream() + ":" + mapping.getToChannel(), channel2);

            log.debug("Writing results to " + output);

            BufferedImage result = renderer.render();

            // The stream is closed by try-with-resources before the finally block disposes the
            // analyses.
            try (OutputStream out = new BufferedOutputStream(output.openStream(WriteOption.OVERWRITE))) {
                ImageIO.write(result, "PNG", out);
            }
        } finally {
            Disposables.dispose(analysisA);
            Disposables.dispose(analysisB);
        }
    }

    /**
     * A Named2 source is labeled by its name, any other by its path.
     */
    private Object labelOf(IoSource handle) {
        if (handle instanceof Named2) {
            return ((Named2) handle).getName();
        }
        return handle.path();
    }

    /**
     * Builds and runs a new audio signal analysis for one source, using the session both as
     * component factory and as the place the filter pipeline comes from.
     */
    private MediaAnalysis analyze(IoSource message) {
        AnalyzerBuilder builder = Analyzer.builder()
            .setOptions(AnalysisType.AUDIO_SIGNAL_ANALYSIS)
            .setComponentFactory(pipeline);

        final FilterControl fctl = pipeline.getPipeline();
        // The source goes into the pipeline's delay stage, and then only audio tracks are
        // selected, so the analysis sees audio streams alone.
        fctl.getDelay().addSource(message);
        fctl.getStreamHost().selectStreams(TrackPredicates.isAudio());

        // A random UUID subfolder of the JVM temp directory gives each analysis its own data
        // folder, so the two runs never share one.
        File tmpdir = new File(new File(System.getProperty("java.io.tmpdir")), UUID.randomUUID().toString());
        log.debug("Using analysis outdir " + tmpdir);

        AnalyzerBuilder configured = builder.setSource(fctl).setDataFolder(FileUtils.toFolder(tmpdir));

        if (filterA != null) {
            configured.setStartWindow(filterA);
        }
        if (filterB != null) {
            configured.setEndWindow(filterB);
        }
        return configured.build().analyze();
    }
}
