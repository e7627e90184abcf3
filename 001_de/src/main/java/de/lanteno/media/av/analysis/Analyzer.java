/*
 * Runs a media analysis that can be done once: analyze() builds a pipeline from the source and
 * from stages chosen by the options, may seek to the analysis start, then drains the pipeline
 * through PipelineBuffers while the stages report back into this object. FrameLimitStage sees
 * demuxed packets and calls onPacket. FrameAnalysisStage sits after the decode jobs and calls
 * onVideoFrame and onAudioFrame. The histogram, screen-dump and audio-signal stages read and write
 * the shared fields result, currentFrame and videoResult. A callback that returns false sets
 * terminationRequested, which the limit and analysis stages turn into end-of-stream.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.Folder;
import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.content.StreamCopier;
import de.lanteno.content.WriteOption;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.AudioTrimmer;
import de.lanteno.media.av.filter.Channel;
import de.lanteno.media.av.filter.FilterOptions;
import de.lanteno.media.av.filter.Histogram;
import de.lanteno.media.av.filter.HistogramFilter;
import de.lanteno.media.av.filter.NominalBitrateFilter;
import de.lanteno.media.av.pipeline.AVPipelineImpl;
import de.lanteno.media.av.pipeline.PipelineBuilder;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.SkipUntilFilter;
import de.lanteno.media.av.pipeline.TimeRangeFilter;
import de.lanteno.media.av.pipeline.TraversalOrder;
import de.lanteno.media.av.pipeline.Visitors;
import de.lanteno.media.av.pipeline.worker.PipelineBuffers;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.StreamPredicates;
import de.lanteno.media.av.time.TimeValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class Analyzer {

    /**
     * Video frames are converted to this format before the histogram stage, which then counts its
     * R, G and B channels.
     */
    private static final PixelFormat pixelFormat = PixelFormat.RGB24;

    private final Folder dataFolder;
    /**
     * Read directly by the stages (FrameAnalysisStage, ScreenDumpStage) to decide what they do per
     * buffer.
     */
    final Set<AnalysisOption> analysisOptions;
    private final PipelineNode source;
    private final TimeValue analysisStart;
    private final TimeValue analysisEnd;
    private final boolean skipSeek;
    private final TimeValue seekTarget;
    private final boolean resampleAudio;
    /**
     * Packet limit enforced by FrameLimitStage; zero or negative means no limit.
     */
    final int maxFrames;
    private TimeValue currentPosition;
    /**
     * One-shot guard: analyze() refuses to run a second time once this is set.
     */
    private boolean analyzed;
    /**
     * Set when a packet or video-frame callback returns false; FrameLimitStage and
     * FrameAnalysisStage check it on the next buffer and emit end-of-stream.
     */
    boolean terminationRequested;
    Logger logger = LoggerFactory.getLogger(Analyzer.class);

    /**
     * Created at the start of analyze() and filled by onPacket, onVideoFrame, onAudioFrame and
     * AudioSignalCollector while the pipeline drains.
     */
    AnalysisResult result;
    /**
     * Last histogram delivered through ProcessorCapture; ScreenDumpStage attaches it to
     * videoResult.
     */
    Histogram currentFrame;
    /**
     * Most recent video frame record made by onVideoFrame; ScreenDumpStage later in the chain adds
     * the histogram and screen dump to it.
     */
    VideoFrame videoResult;

    final AnalysisFactory componentFactory;
    private final AnalysisCallback callback;

    // package private constructor to be instantiated by the builder
    Analyzer(AnalyzerBuilder analyzerBuilder) {
        componentFactory = analyzerBuilder.getComponentFactory();
        dataFolder = analyzerBuilder.getDataFolder();
        analysisOptions = analyzerBuilder.getAnalysisOptions();
        source = analyzerBuilder.getSource();
        analysisStart = analyzerBuilder.getAnalysisStart();
        skipSeek = analyzerBuilder.isSkipSeek();
        seekTarget = analyzerBuilder.getSeekTarget();
        resampleAudio = analyzerBuilder.isResampleAudio();
        analysisEnd = analyzerBuilder.getAnalysisEnd();
        maxFrames = analyzerBuilder.getMaxFrames();
        // Falls back to AcceptAllCallback when the builder has no callback.
        callback = analyzerBuilder.getCallback() != null ? analyzerBuilder.getCallback() : new AcceptAllCallback();
    }

    /**
     * Builds and drains the pipeline on the calling thread. It throws IllegalStateException on a
     * second call.
     */
    public synchronized AnalysisResult analyze() {
        logger.debug("analyzing " + source);
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The flag is set before any work, so a run that throws still uses up the one allowed
        // call.
        Preconditions.checkState(!analyzed, "Analyzer can only be used once");
        analyzed = true;
        if (!dataFolder.exists()) {
            dataFolder.create();
        }

        MediaContainer container = source.getDescriptor();
        // The result is tied to the source's container descriptor; all later per-packet and
        // per-frame records are created through it.
        result = new AnalysisResult(container, analysisOptions, componentFactory, dataFolder);

        PipelineBuilder pipelineBuilder = new PipelineBuilder();

        TimeValue containerStart = container.getStartTime();
        TimeValue containerDuration = container.getDuration();

        // Example: container start 10s, analysisStart 5s, analysisEnd 20s gives windowStart 15s
        // and windowEnd 35s, because analysisEnd is added to windowStart as a length. Without
        // analysisEnd the end is container start plus duration.
        TimeValue windowStart = analysisStart == null ? containerStart : containerStart.plus(analysisStart);
        TimeValue windowEnd = analysisEnd == null ? containerDuration.plus(containerStart) : windowStart.plus(analysisEnd);
        if (analysisStart != null || analysisEnd != null) {
            logger.debug("Analysis window {} - {} ({} seconds)",
                    windowStart, windowEnd, windowEnd.minus(windowStart).getSeconds());
        }

        // The caller's stream predicate is combined with "video or audio" by AND, so streams of
        // any other type are never analysed; with no caller predicate, every video and audio
        // stream is selected.
        @SuppressWarnings("unchecked") Predicate<Stream2> userPredicate =
                (Predicate<Stream2>) source.getFilters().getValue();
        Predicate<Stream2> requiredStreams = Predicates.or(StreamPredicates.videoStreams(),
                StreamPredicates.audioType());
        source.getFilters().setValue(userPredicate == null ? requiredStreams
                : Predicates.and(userPredicate, requiredStreams));

        pipelineBuilder.addElement(source);

        // With the resampleAudio flag set, a NominalBitrateFilter with color heuristics on is
        // added, restricted to video streams.
        if (resampleAudio) {
            NominalBitrateFilter nominalBitrate = new NominalBitrateFilter();
            nominalBitrate.getApplyColorHeuristics().setValue(true);
            pipelineBuilder.addElement(nominalBitrate).getFilters().setValue(StreamPredicates.videoStreams());
        }

        // Decode jobs and all frame-level stages are only added when a frame metadata option is
        // set; otherwise the pipeline holds just the source, the optional bitrate filter,
        // FrameLimitStage and PipelineBuffers, so only packet-level results are produced.
        boolean collectDefaultData = analysisOptions.contains(AnalysisOption.AUDIO_FRAME_METADATA) || analysisOptions
                .contains(AnalysisOption.VIDEO_FRAME_METADATA);

        // Placed before the decode jobs, so it sees demuxed packets and its count is a packet
        // count.
        pipelineBuilder.addElement(new FrameLimitStage(this));

        if (collectDefaultData) {
            pipelineBuilder.addElement(componentFactory.createJob(MediaType.VIDEO)).getFilters().setValue(StreamPredicates.videoStreams());
            // The audio job is added through a function that ignores its argument and returns a
            // new audio job.
            pipelineBuilder.addElement(ignored -> {
                return componentFactory.createJob(MediaType.AUDIO);
            }).getFilters().setValue(StreamPredicates.audioType());
            pipelineBuilder.addElement(new SkipUntilFilter());
            // The time range filter gets only the bounds the caller set: with only analysisStart
            // given, its end stays unset.
            if (analysisStart != null || analysisEnd != null) {
                TimeRangeFilter timeRangeFilter = new TimeRangeFilter();
                if (analysisStart != null) {
                    timeRangeFilter.getStart().setValue(windowStart);
                }
                if (analysisEnd != null) {
                    timeRangeFilter.getEnd().setValue(windowEnd);
                }
                pipelineBuilder.addElement(timeRangeFilter);
            }
            if (analysisOptions.contains(AnalysisOption.VIDEO_FRAME_MD5)) {
                // With VIDEO_FRAME_MD5 a channel layout element is inserted ahead of
                // FrameAnalysisStage, so frame digests are taken over its output.
                pipelineBuilder.addElement(componentFactory.getChannelLayout()).getFilters().setValue(StreamPredicates.videoStreams());
            }
            // Comes after the decode jobs and time filters, so onVideoFrame and onAudioFrame
            // receive decoded frames.
            pipelineBuilder.addElement(new FrameAnalysisStage(this));

            // Order matters: convert to RGB24, apply the channel layout, build an 8-bit R/G/B
            // histogram reported to ProcessorCapture, then ScreenDumpStage, which reads
            // currentFrame as set through that callback.
            if (analysisOptions.contains(AnalysisOption.VIDEO_FRAME_HISTOGRAM) || analysisOptions.contains(AnalysisOption.VIDEO_SCREEN_DUMP) ||
                    analysisOptions.contains(AnalysisOption.VIDEO_SCREEN_DUMP_IN_MEMORY)) {
                FilterOptions format = componentFactory.getFormat();
                format.getTargetFormat().setValue(pixelFormat);
                pipelineBuilder.addElement(format).getFilters().setValue(StreamPredicates.videoStreams());
                pipelineBuilder.addElement(componentFactory.getChannelLayout()).getFilters().setValue(StreamPredicates.videoStreams());
                HistogramFilter histogram = new HistogramFilter();
                histogram.getDepth().setValue(8);
                histogram.getChannels().getValue().addChannel(Channel.R);
                histogram.getChannels().getValue().addChannel(Channel.G);
                histogram.getChannels().getValue().addChannel(Channel.B);
                histogram.getCallback().setValue(new ProcessorCapture(this));
                pipelineBuilder.addElement(histogram).getFilters().setValue(StreamPredicates.videoStreams());

                pipelineBuilder.addElement(new ScreenDumpStage(this));
            }

            if (analysisOptions.contains(AnalysisOption.AUDIO_SIGNAL_ANALYSIS)) {
                // Each audio stream gets its own trimmer (only when a window is set) and
                // collector, matched by the stream's URI.
                for (AudioStream audioStream : container.getAudioStreams()) {
                    Predicate<Stream2> filter = StreamPredicates.uri(audioStream.getUri());
                    if (analysisStart != null || analysisEnd != null) {
                        AudioTrimmer trimmer = new AudioTrimmer();
                        trimmer.getStartTime().setValue(windowStart);
                        trimmer.getEndTime().setValue(windowEnd);
                        pipelineBuilder.addElement(trimmer).getFilters().setValue(filter);
                    }
                    pipelineBuilder.addElement(new AudioSignalCollector(this)).getFilters().setValue(filter);
                }
            }
        }
        // Last element; iterating it pulls every buffer through all the stages above.
        PipelineBuffers pipelineBuffers = new PipelineBuffers();
        pipelineBuilder.addElement(pipelineBuffers);
        AVPipelineImpl pipeline = pipelineBuilder.build();

        try {
            logger.debug("Starting analysis pipeline");
            TimeValue seekPosition;
            // Example: container start 10s and analysisStart 5s give position 15s; a seekTarget of
            // 2s seeks to 13s, while a seekTarget of 8s gives 7s, which is not after the container
            // start, so no seek is issued. Non-positive seekTarget values are ignored.
            currentPosition = container.getStartTime();
            if (analysisStart != null) {
                currentPosition = currentPosition.plus(analysisStart);
                if (!skipSeek) {
                    seekPosition = currentPosition;
                    if (seekTarget != null && seekTarget.isGreaterThan(TimeValue.ZERO)) {
                        seekPosition = seekPosition.minus(seekTarget);
                    }
                    if (seekPosition.isGreaterThan(container.getStartTime())) {
                        logger.debug("Seeking to {}", seekPosition);
                        // On this path the elements are initialised first to last before the
                        // source is asked to seek.
                        pipeline.apply(Visitors.initVisitor(), TraversalOrder.FIRST_TO_LAST);
                        source.seek(seekPosition);
                    }
                }
            }
            // The recorded position is the window start, whether or not a seek happened or where
            // it landed.
            result.setPosition(currentPosition);
            int bufferIndex = 0;
            for (MediaBuffer buffer : pipelineBuffers) {
                logger.trace("Got buffer " + (bufferIndex++) + ":" + buffer);

                // drain the pipeline, results are collected by the stages
                buffer.release();
            }
            logger.debug("Analysis done");
        } finally {
            pipeline.dispose();
        }
        // Elapsed time is only set when the run finishes without an exception.
        result.setElapsedMillis(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * Called by FrameLimitStage for each data buffer within the limit; it does nothing unless one
     * of the four packet options is set, so the packet callback is also only consulted then. The
     * buffer must carry Stream2 and Sample metadata.
     */
    final void onPacket(MediaBuffer buffer) {
        logger.trace("Demuxed packet {}", buffer);
        if (analysisOptions.contains(AnalysisOption.PACKET_METADATA) ||
                analysisOptions.contains(AnalysisOption.DUMP_PACKET_DATA) ||
                analysisOptions.contains(AnalysisOption.PACKET_MD5) ||
                analysisOptions.contains(AnalysisOption.STREAM_STATISTICS)) {
            Stream2 stream = buffer.getMetadata(Stream2.class);
            Sample sample = buffer.getMetadata(Sample.class);
            Packet packetResult =
                    result.createPacket(stream, sample, sample.getPresentationTime(), totalBufferLength(buffer));
            if (analysisOptions.contains(AnalysisOption.DUMP_PACKET_DATA)) {
                RegularFile dataFile = packetResult.getDataFile();
                try {
                    // Dumping always hashes, so DUMP_PACKET_DATA also yields a digest; PACKET_MD5
                    // alone computes it without writing a file.
                    packetResult.setDigest(dumpBuffers(buffer, dataFile, true));
                } catch (IOException ioe) {
                    throw new ResourceException(ioe);
                }
            } else if (analysisOptions.contains(AnalysisOption.PACKET_MD5)) {
                packetResult.setDigest(computeMd5(buffer));
            }

            if (analysisOptions.contains(AnalysisOption.STREAM_STATISTICS)) {
                result.statsFor(stream).addPacket(packetResult);
            }
            if (!callback.onPacketAnalyzed(packetResult)) {
                logger.debug("Terminating due to packetAnalyzed callback's result");
                terminationRequested = true;
            }
        }
    }

    /**
     * Sums the limit of each ByteBuffer; e.g. buffers with limits 100, 200 and 50 give 350.
     */
    private int totalBufferLength(MediaBuffer buffer) {
        int totalBufferLength = 0;
        for (ByteBuffer byteBuffer : buffer.getBuffers()) {
            totalBufferLength += byteBuffer.limit();
        }
        return totalBufferLength;
    }

    /**
     * Replaces videoResult only when VIDEO_FRAME_METADATA is set; otherwise the field keeps its
     * previous value. When dumping without VIDEO_FRAME_MD5, the digest is set to null.
     */
    final void onVideoFrame(MediaBuffer buffer) {
        logger.trace("Video frame decoded {}", buffer);
        if (analysisOptions.contains(AnalysisOption.VIDEO_FRAME_METADATA)) {
            Stream2 stream2 = buffer.getMetadata(Stream2.class);
            FrameParameters frameParameters = buffer.getMetadata(FrameParameters.class);
            videoResult = result.createVideoFrame(stream2, frameParameters, totalBufferLength(buffer));
            if (analysisOptions.contains(AnalysisOption.DUMP_VIDEO_FRAME_DATA)) {
                RegularFile dataFile = videoResult.getDataFile();
                try {
                    logger.trace("Dumping video frame {}", buffer);
                    videoResult.setDigest(dumpBuffers(buffer, dataFile, analysisOptions.contains(AnalysisOption.VIDEO_FRAME_MD5)));
                } catch (IOException ioe) {
                    throw new ResourceException(ioe);
                }
            } else if (analysisOptions.contains(AnalysisOption.VIDEO_FRAME_MD5)) {
                logger.trace("Computing MD5 for video frame {}", buffer);
                videoResult.setDigest(computeMd5(buffer));
            }
            if (!callback.onVideoFrameAnalyzed(videoResult)) {
                logger.debug("Terminating due to videoFrameAnalysed callback's result");
                terminationRequested = true;
            }
        }

    }

    /**
     * The callback's return value is not consulted, so audio frames never set
     * terminationRequested.
     */
    final void onAudioFrame(MediaBuffer buffer) {
        logger.trace("Audio frame decoded {}", buffer);
        if (analysisOptions.contains(AnalysisOption.AUDIO_FRAME_METADATA)) {
            Stream2 stream2 = buffer.getMetadata(Stream2.class);
            AudioSample audioSample = result.createAudioSample(stream2, buffer.getPts(), totalBufferLength(buffer));
            callback.onAudioFrameAnalyzed(audioSample);
        }
    }

    /**
     * Copies each ByteBuffer's bytes up to its limit into the file, overwriting it; get(bytes)
     * reads from the current position, so buffers must be at position 0. Positions are reset to 0
     * afterwards so later stages can read the data again. Returns the MD5 of all buffers in order,
     * or null when hash is false. The channel is closed quietly even on failure.
     */
    private byte[] dumpBuffers(MediaBuffer buffer, RegularFile dataFile, boolean hash) throws IOException {
        byte[] ret = null;
        WritableByteChannel copyTo = null;
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            MessageDigest digest = null;
            try {
                copyTo = dataFile.openChannel(WriteOption.OVERWRITE);
                if (hash) {
                    digest = MessageDigest.getInstance("MD5");
                }
                logger.trace("Outputting media buffer to {}", dataFile);
                for (ByteBuffer byteBuffer : buffer.getBuffers()) {
                    byte[] bytes = new byte[byteBuffer.limit()];
                    byteBuffer.get(bytes);
                    logger.trace("Writing buffer of size " + bytes.length);
                    copyTo.write(ByteBuffer.wrap(bytes));
                    if (digest != null) {
                        digest.update(bytes);
                    }
                    byteBuffer.position(0);
                }
                if (digest != null) {
                    ret = digest.digest();
                }
                if (ret != null) {
                    logger.trace("Computed hash {}", LineSeparators.toHex(ret));
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        } finally {
            StreamCopier.closeQuietly(copyTo);
            logger.trace(MarkerFactory.getMarker("performance"), "Copy to file " + dataFile + " took " + stopwatch);
        }
        return ret;
    }

    /**
     * Rewinds each buffer before and after reading, so the digest covers every buffer in order
     * from position 0 and the buffers are left at position 0 for later stages. Returns the 16-byte
     * MD5.
     */
    private byte[] computeMd5(MediaBuffer buffer) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
                for (ByteBuffer byteBuffer : buffer.getBuffers()) {
                    byte[] bytes = new byte[byteBuffer.limit()];
                    byteBuffer.position(0);
                    byteBuffer.get(bytes);
                    digest.update(bytes);
                    byteBuffer.position(0);
                }
            byte[] ret = digest.digest();
            logger.trace("Computed hash {}", LineSeparators.toHex(ret));
            return ret;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            logger.trace(MarkerFactory.getMarker("performance"), "Computing buffer md5 took {}", stopwatch);
        }
    }

    public static AnalyzerBuilder builder() {
        return new AnalyzerBuilder();
    }
}
