/*
 * Video stage that completes the analyzer's current video frame record after the histogram stage:
 * it attaches the latest histogram and, depending on the options, keeps the frame buffer in memory
 * and/or encodes it to a PNG written to the record's frame image file. The encoder is created
 * lazily from the first video stream seen and disposed with the stage. It relies on
 * FrameAnalysisStage, earlier in the chain, having set videoResult for the frame.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Stopwatch;

import de.lanteno.base.Disposables;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.filter.EncoderConfigFilter;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.StreamPredicates;

import java.nio.channels.WritableByteChannel;

import org.slf4j.MarkerFactory;

class ScreenDumpStage extends AVElement {

    private EncoderConfigFilter encoder;
    final Analyzer analyzer;

    ScreenDumpStage(Analyzer analyzer) {
        super();
        this.analyzer = analyzer;
        getFilters().setValue(StreamPredicates.videoStreams());
    }

    @Override
    protected void linkSelectors() {
        StreamGraph streamView = getStreamView();
        filteredStreams().forEach(streamView::passThrough);
    }

    @Override
    protected MediaBuffer produce() {
        MediaBuffer buffer = findUpstream().getBuffer();
        if (!FlowControl.isEos(buffer) && getFilters().getValue().apply(buffer.getMetadata(Stream2.class))) {
            analyzer.logger.trace("Post analysis on video frame {}", buffer);
            // videoResult stays null unless VIDEO_FRAME_METADATA is set, in which case this stage
            // does nothing.
            if (analyzer.videoResult != null) {
                analyzer.videoResult.setAnalysis(analyzer.currentFrame);
                if (analyzer.analysisOptions.contains(AnalysisOption.VIDEO_SCREEN_DUMP_IN_MEMORY)) {
                    // The same buffer is also returned downstream and released by the drain loop
                    // in analyze, so retain keeps it alive for the stored dump.
                    buffer.retain();
                    analyzer.videoResult.setScreenDump(buffer);
                }
                if (analyzer.analysisOptions.contains(AnalysisOption.VIDEO_SCREEN_DUMP)) {
                    analyzer.logger.trace("Dumping screen for video frame {}", buffer);
                    ensureEncoder(buffer.getMetadata(Stream2.class));
                    Stopwatch stopwatch = Stopwatch.createStarted();
                    stopwatch.reset().start();
                    MediaBuffer encoded = encoder.process(buffer);
                    // While the encoder has not produced output, it is fed null repeatedly until
                    // an encoded frame comes back.
                    while (encoded == null) {
                        encoded = encoder.process(null);
                    }
                    analyzer.logger.trace(MarkerFactory.getMarker("performance"), "Creating encoded frame image took {}",
                            stopwatch);
                    WritableByteChannel channel = null;
                    try {
                        channel = analyzer.videoResult.getFrameImage().openChannel(WriteOption.OVERWRITE);
                        stopwatch.reset().start();
                        // Only the first buffer of the encoded output is written, overwriting the
                        // file.
                        channel.write(encoded.getBuffer(0));
                        encoded.release();
                        analyzer.logger.trace(MarkerFactory.getMarker("performance"), "Writing frame image to {} in {}",
                                analyzer.videoResult.getFrameImage(), stopwatch);
                    } catch (Exception e) {
                        // Any write failure is rethrown unchecked, aborting the pipeline run.
                        throw new RuntimeException("error writing frame dump image", e);
                    } finally {
                        StreamCopier.closeQuietly(channel);
                    }
                }
            }
        }
        return buffer;
    }

    private void ensureEncoder(Stream2 inStream) {
        // Created once, on the first video buffer, and configured for that stream; buffers of
        // later video streams reuse it.
        if (encoder == null) {
            encoder = analyzer.componentFactory.getOptions();
            EncoderConfig encoderConfig = new EncoderConfig(MediaType.VIDEO, inStream.getUri());
            // The frame image file is a PNG (VideoFrame.getFrameImage).
            encoderConfig.getCodec().setValue(analyzer.componentFactory.createSink(Codec2.PNG));
            encoder.getEncoderConfig().setValue(encoderConfig);
            encoder.configure(inStream);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        Disposables.disposeQuietly(encoder);
    }
}
