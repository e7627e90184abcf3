/*
 * Writes the pipeline's tracks into a QuickTime movie through AVFoundation's AVAssetWriter.
 * prepare() removes an existing target when overwriting is requested, creates the writer, adds one
 * MuxerInput per filtered track, optionally links a timecode input to the first video input, and
 * builds the StreamWorkers. produce2(), which call() delegates to, relies on that state: it starts
 * the writer and session, writes the timecode, starts the inputs, runs the workers on the
 * executor, and feeds each pumped frame to the inputs. It then blocks until the asynchronous
 * finish completes and checks the final status. Any failure cancels the writer, the workers and
 * the inputs together.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetTrack;
import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetWriter;
import de.lanteno.apple.frameworks.jni.avfoundation.AVMediaType;
import de.lanteno.apple.frameworks.jni.corefoundation.CFURL;
import de.lanteno.apple.frameworks.jni.coremedia.CMTimeHeader;
import de.lanteno.apple.frameworks.jni.foundation.NSErrorException;
import de.lanteno.apple.frameworks.jni.foundation.NSString;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.content.ChannelSource;
import de.lanteno.file.FileHelper;
import de.lanteno.content.OpenOption;
import de.lanteno.jni.Block;
import de.lanteno.jni.BlockRunnable;
import de.lanteno.jni.objc.Autorelease;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaOptionBuilder;
import de.lanteno.media.av.MediaOptionType;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.worker.PullTask;
import de.lanteno.media.av.pipeline.worker.StreamWorker;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVFMuxerSink extends MuxerElement implements PullTask {

    public static final String FRAMEWORK_LABEL = "Apple AV Foundation";

    /**
     * The only muxer option this sink reports and the only one toMediaType accepts, restricted to
     * the MOV video, audio and timecode codecs.
     */
    public static final MediaOption MUXER_TYPE = new MediaOptionBuilder("AV Foundation Quicktime", "mov",
            MediaOptionType.MUXER, FRAMEWORK_LABEL)
            .setOptions(Codec2.MOV_VIDEO, Codec2.MOV_AUDIO, Codec2.MOV_TIMECODE).build();

    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    /**
     * Runs each StreamWorker that produce2 submits, while the calling thread pumps their output.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Filled in prepare: one worker per stream when stream multithreading is on, otherwise a
     * single worker for all streams.
     */
    private List<StreamWorker> workers = new ArrayList<>();
    /**
     * One MuxerInput per filtered track, in track order; MuxerInput.pumpFrame picks the matching
     * one for each frame.
     */
    private List<MuxerInput> inputs = new CopyOnWriteArrayList<>();

    /**
     * Stays null unless a timecode is set, the timecode duration is not INVALID and at least one
     * video track exists.
     */
    private TimecodeWriter timecodeSink;

    private AVAssetWriter writer;

    /**
     * While this keeps its INVALID default, no timecode track is written even if a timecode value
     * is set.
     */
    private Attribute2<RationalTime> timecodeDurationSetting = Attributes2.create("timecodeDuration", RationalTime.INVALID,
            false, RationalTime.class, this);

    @Override
    protected void prepare() {
        // The autorelease pool drains Objective-C objects autoreleased during setup when the block
        // returns.
        Autorelease.autoreleasepool(() -> {
            ImmutableList<Track> streams = getFilteredStreams();

            ChannelSource to = getDestination().getValue();
            File containerFile = FileHelper.contentToFile(to);

            // Files.isWritable is false for a missing path, so deletion only happens when the file
            // already exists; a failed delete aborts prepare as an IllegalStateException.
            if (getOpenOption().getValue() == OpenOption.OVERWRITE && Files.isWritable(containerFile.toPath())) {
                try {
                    Files.delete(containerFile.toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            // The false argument marks the path as a file, not a directory.
            CFURL url = CFURL.fromFileSystemPath(containerFile.getAbsolutePath(), false);
            writer = AVAssetWriter.assetWriterWithURL_fileType(url.toNSURL(), toMediaType(getContainerFormat().getValue()));
            writer.setShouldOptimizeForNetworkUse(getUseFastStart().getValue());

            for (Track stream : streams) {
                // The config is looked up per track, and canAddInput is checked before addInput so
                // an unsupported track fails with its name instead of inside the writer.
                StreamConfigs.StreamConfig cfg = findConfigForStream(getStreamConfigs().getValue(), stream);
                MuxerInput input = new MuxerInput(writer, stream, cfg);
                Preconditions.checkState(writer.canAddInput(input.writerInput), "Incompatible asset writer input: %s",
                        stream);
                writer.addInput(input.writerInput);

                if (input.getMediaType() == MediaType.VIDEO) {
                    // Each video input overwrites the movie time scale, so with several video
                    // tracks the value of the last one remains.
                    writer.setMovieTimeScale(toTimeScale(cfg.getTimeBase().get(stream.getTimeBase())));

                    // a single timecode track is associated with the first video input
                    if (timecodeSink == null && getTimecode().getValue() != null && timecodeDurationSetting.getValue() != RationalTime.INVALID) {
                        timecodeSink = new TimecodeWriter(writer, timecodeDurationSetting.getValue());
                        // The association with the video input is made before the timecode input
                        // is added to the writer, and both steps are checked first so an
                        // incompatible setup fails at prepare time.
                        Preconditions.checkState(input.writerInput.canAddTrackAssociationWithTrackOfInput_type(timecodeSink.input,
                                AVAssetTrack.AVTrackAssociationTypeTimecode));
                        input.writerInput.addTrackAssociationWithTrackOfInput_type(timecodeSink.input, AVAssetTrack.AVTrackAssociationTypeTimecode);

                        Preconditions.checkState(writer.canAddInput(timecodeSink.input));
                        writer.addInput(timecodeSink.input);
                    }
                }

                inputs.add(input);
            }

            // Both branches give each worker this::processStream; they differ only in how the
            // streams are split among workers.
            if (getStreamMultithreading().getValue()) {
                workers.addAll(StreamWorker.createWorkers(getPipeline(), this::processStream, streams));
            } else {
                workers.add(new StreamWorker(getPipeline(), this::processStream, streams));
            }
            log.debug("Stream multithreading is {}", getStreamMultithreading().getValue());
            if (getStreamMultithreading().getValue()) {
                log.debug("Configured {} workers", workers.size());
            } else {
                log.debug("Configured one worker processing {} stream(s)", streams.size());
            }

        });
    }

    @Override
    public Void produce2() {
        Autorelease.autoreleasepool(() -> {

            // A false return is turned into an exception carrying the writer's NSError.
            if (!writer.startWriting()) {
                throw new NSErrorException(writer.error());
            }

            // The session start time comes from MuxerInput.totalDuration over all inputs; the
            // native CMTime is freed in the finally block whatever happens.
            CMTimeHeader.CMTime zeroTime = CMTimeHeader.CMTime.createFrom(MuxerInput.totalDuration(inputs));
            Block completionHandler = null;
            try {

                writer.startSessionAtSourceTime(zeroTime);

                // The timecode sample is appended before any media input starts.
                if (timecodeSink != null) {
                    timecodeSink.appendTimecode(getTimecode().getValue());
                }

                inputs.forEach(MuxerInput::start);

                workers.forEach(executor::submit);

                // Blocks on this thread until the workers are drained, routing every frame to its
                // input; only then are the inputs ended.
                StreamWorker.pumpWorkers(workers, f -> MuxerInput.pumpFrame(f, inputs));
                inputs.forEach(MuxerInput::end);

                // finishWriting completes asynchronously, so a heap block that counts down a latch
                // bridges the callback and await holds this thread until the file is closed; the
                // block is released in finally.
                CountDownLatch latch = new CountDownLatch(1);
                completionHandler = Block.heapBlock((BlockRunnable) latch::countDown);
                writer.finishWritingWithCompletionHandler(completionHandler);

                latch.await();

                AVAssetWriter.AVAssetWriterStatus status = writer.status();
                // A Failed status is thrown as the writer's error, while any other status besides
                // Completed is only logged.
                if (status == AVAssetWriter.AVAssetWriterStatus.AVAssetWriterStatusFailed) {
                    throw new NSErrorException(writer.error());
                }

                if (status != AVAssetWriter.AVAssetWriterStatus.AVAssetWriterStatusCompleted) {
                    log.error("AVFMuxerSink did not complete writing {} with status {}", getDestination().getValue(),
                            writer.status());
                }
            } catch (InterruptedException e) {
                // Interruption while waiting cancels all writing and surfaces as a
                // CancellationException.
                cancel();
                throw new CancellationException("Cancelled during AVFMuxerSink.call()");

            } catch (Exception e) {
                // Any other failure also cancels everything; Throwables.propagate rethrows
                // unchecked exceptions as they are and wraps checked ones in a RuntimeException.
                cancel();
                throw Throwables.propagate(e);
            } finally {
                CMTimeHeader.CMTime.safeFreeCMTime(zeroTime);
                if (completionHandler != null) {
                    completionHandler.release();
                }
            }
        });

        return null;
    }

    /**
     * Aborts the writer first, then stops the workers and cancels each input.
     */
    private void cancel() {
        writer.cancelWriting();
        workers.forEach(StreamWorker::stop);
        inputs.forEach(MuxerInput::cancel);
    }

    public Attribute2<RationalTime> getTimecodeDuration() {
        return timecodeDurationSetting;
    }

    @Override
    public void dispose() {
        workers.forEach(StreamWorker::dispose);
        inputs.forEach(MuxerInput::dispose);
    }

    /**
     * Returns a new ordered set that holds only MUXER_TYPE.
     */
    public static Set<MediaOption> getSupportedMuxers() {

        Set<MediaOption> result = Sets.newLinkedHashSet();
        result.add(MUXER_TYPE);

        return result;
    }

    /**
     * Only MUXER_TYPE maps to a file type (QuickTime movie); any other option throws
     * IllegalArgumentException.
     */
    private static NSString toMediaType(MediaOption option) {
        if (MUXER_TYPE.equals(option)) {
            return AVMediaType.AVFileTypeQuickTimeMovie;
        }
        throw new IllegalArgumentException("Unsupported muxer type: " + option);
    }

    static int toTimeScale(TimeBase timebase) {
        return timebase.getTimeScale();
    }

    /**
     * Lets the sink run as a PullTask by delegating to produce2, which always returns null.
     */
    @Override
    public Object call() {
        return produce2();
    }

}
