/*
 * Writes the pipeline's filtered streams into a QuickTime movie through AVAssetWriter.
 * linkSelectors must run first: it clears an existing output file when overwriting, creates the
 * writer, adds one MuxerInput per stream, optionally attaches a TimecodeTrack to a video input,
 * and builds the StreamWorkers that supply buffers. previousElement, also reached through call,
 * starts the writer session and appends the timecode sample. It then starts every input, runs the
 * workers on the executor and routes each delivered buffer to the input of its stream. Finally it
 * waits for all inputs and for the writer's asynchronous completion. The writer, inputs, workers
 * and timecode track are shared between these phases, and cancelWriting unwinds all of them when a
 * step fails.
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
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.content.IoSource;
import de.lanteno.content.WriteOption;
import de.lanteno.file.FileUtils;
import de.lanteno.jni.Block;
import de.lanteno.jni.BlockRunnable;
import de.lanteno.jni.objc.Autorelease;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaOption;
import de.lanteno.media.av.MediaOptionBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.pipeline.worker.PipelineTask;
import de.lanteno.media.av.pipeline.worker.StreamWorker;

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

public class AVFoundationMuxer extends AbstractMuxerElement implements PipelineTask {
    public static final String NAME = "Apple AV Foundation";
    /**
     * The only option this muxer offers: supportedTypes returns it, and toFileType maps it to the
     * QuickTime movie file type. MuxerInput narrows the listed codecs further, requiring ProRes
     * for video and a PCM codec for audio.
     */
    public static final MediaOption MUXER_TYPE = new MediaOptionBuilder(
        "AV Foundation Quicktime", "mov", ContainerFormat.QUICKTIME, "Apple AV Foundation")
        .setOptions(Codec2.PRORES, Codec2.PCM_S16_LE, Codec2.PCM_S24_LE)
        .build();

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Runs the workers submitted in previousElement; a cached pool creates threads as needed, one
     * per submitted worker.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private List<StreamWorker> workers = new ArrayList<>();
    /**
     * Filled once in linkSelectors in stream order, then read by queueBuffer for every pumped
     * buffer and by minTimecodeDuration.
     */
    private List<MuxerInput> inputs = new CopyOnWriteArrayList<>();
    private TimecodeTrack timecodeTrack;

    private AVAssetWriter writer;

    /**
     * Defaults to TimeValue.INVALID, and while it holds that value no timecode track is created
     * even if a timecode is set; getDescriptor exposes this attribute.
     */
    private Attribute2<TimeValue> timecodeDurationSetting = AttributeFactory.create(
        "timecodeDuration", TimeValue.INVALID, false, TimeValue.class, this);

    @Override
    protected void linkSelectors() {
        Autorelease.autoreleasepool(() -> {
            ImmutableList<Stream2> streams = filteredStreams();
            File outputFile = FileUtils.fromContent((IoSource) getOutput().getValue());
            // Deletes only in OVERWRITE mode; Files.isWritable is false for a missing file, so a
            // fresh output path skips the delete.
            if (getWriteOption().getValue() == WriteOption.OVERWRITE && Files.isWritable(outputFile.toPath())) {
                try {
                    Files.delete(outputFile.toPath());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            CFURL.CFURLRef cfUrl = CFURL.fromPath(outputFile.getAbsolutePath(), false);
            // toFileType throws IllegalArgumentException for any muxer option other than
            // MUXER_TYPE, so the writer is never created for other options.
            writer = AVAssetWriter.assetWriterWithURL_fileType(cfUrl.toNSURL(), toFileType(getMuxer().getValue()));
            writer.setShouldOptimizeForNetworkUse(getUseFastStart().getValue());

            for (Stream2 stream : streams) {
                // create input
                StreamConfig config = findConfig(getStreamConfigs().getValue(), stream);
                MuxerInput muxerInput = new MuxerInput(writer, stream, config);
                // Throws IllegalStateException naming the stream if the writer refuses the input;
                // the MuxerInput constructor has already rejected unsupported media types and
                // codecs.
                Preconditions.checkState(writer.canAddInput(muxerInput.writerInput),
                    "Incompatible asset writer input: %s", stream);
                writer.addInput(muxerInput.writerInput);

                // add timecode track if necessary
                if (muxerInput.getMediaType() == MediaType.VIDEO) {
                    // The movie time scale is the denominator of the configured or stream time
                    // base, e.g. 1001/30000 gives 30000; with several video streams the last one
                    // processed sets it.
                    writer.setMovieTimeScale(timescaleOf(
                        config.getTimeBase().valueOrDefault(stream.getTimeBase())));
                    // Only the first video stream gets a timecode track, and only when a timecode
                    // value and a timecode duration are both set.
                    if (timecodeTrack == null && getTimecode().getValue() != null) {
                        if (timecodeDurationSetting.getValue() != TimeValue.INVALID) {
                            timecodeTrack = new TimecodeTrack(writer, timecodeDurationSetting.getValue());
                            // The association must be made before the timecode input is added to
                            // the writer; both steps throw IllegalStateException if AVFoundation
                            // refuses them.
                            Preconditions.checkState(muxerInput.writerInput.canAddTrackAssociationWithTrackOfInput_type(
                                timecodeTrack.input, AVAssetTrack.AVTrackAssociationTypeTimecode));
                            muxerInput.writerInput.addTrackAssociationWithTrackOfInput_type(
                                timecodeTrack.input, AVAssetTrack.AVTrackAssociationTypeTimecode);
                            Preconditions.checkState(writer.canAddInput(timecodeTrack.input));
                            writer.addInput(timecodeTrack.input);
                        }
                    }
                }

                inputs.add(muxerInput);
            }

            // getStreamMultithreading() selects several workers from createWorkers; otherwise a single
            // worker handles all streams.
            if (getStreamMultithreading().getValue()) {
                workers.addAll(StreamWorker.createWorkers(getPipeline(), this::getBuffer, streams));
            } else {
                workers.add(new StreamWorker(getPipeline(), this::getBuffer, streams));
            }

            logger.debug("Stream multithreading is {}", getStreamMultithreading().getValue());
            if (getStreamMultithreading().getValue()) {
                logger.debug("Configured {} workers", workers.size());
            } else {
                logger.debug("Configured one worker processing {} stream(s)", streams.size());
            }

        });
    }

    @Override
    public Void previousElement() {
        Autorelease.autoreleasepool(() -> {
            // Checked before the try block, so a refused start throws the writer's error without
            // calling cancelWriting.
            if (!writer.startWriting()) {
                throw new NSErrorException(writer.error());
            }
            // The session starts at the smallest duration among the input streams; with no inputs,
            // Optional.get throws NoSuchElementException.
            CMTimeHeader.CMTime startTime = CMTimeHeader.CMTime.createFrom(MuxerInput.minTimecodeDuration(inputs));
            Block<BlockRunnable> completeBlock = null;
            try {
                writer.startSessionAtSourceTime(startTime);

                // The timecode sample goes in before any media input starts, because
                // appendTimecode requires its input to be ready for data.
                if (timecodeTrack != null) {
                    timecodeTrack.appendTimecode(getTimecode().getValue());
                }
                // Starting registers each input's write block and sets started, which
                // awaitFinished requires or it throws IllegalStateException.
                inputs.forEach(MuxerInput::start);
                workers.forEach(executor::submit);

                // Each buffer the workers deliver goes to queueBuffer, which rethrows an input's
                // stored append error into the catch blocks below.
                StreamWorker.pumpAll(workers, buffer -> MuxerInput.queueBuffer(buffer, inputs));

                // An input finishes when its write block takes an end-of-stream buffer or fails an
                // append.
                inputs.forEach(MuxerInput::awaitFinished);

                // finishWritingWithCompletionHandler returns at once; the latch holds this thread
                // until the completion block counts it down.
                final CountDownLatch latch = new CountDownLatch(1);
                completeBlock = Block.heapBlock((BlockRunnable) () -> latch.countDown());
                writer.finishWritingWithCompletionHandler(completeBlock);
                latch.await();

                AVAssetWriter.AVAssetWriterStatus status = writer.status();
                // A failed status raises the writer's error, which the generic catch turns into
                // cancelWriting; any other status besides completed is only logged.
                if (status == AVAssetWriter.AVAssetWriterStatus.AVAssetWriterStatusFailed) {
                    throw new NSErrorException(writer.error());
                } else if (status != AVAssetWriter.AVAssetWriterStatus.AVAssetWriterStatusCompleted) {
                    logger.error("AVFMuxerSink did not complete writing {} with status {}",
                        getOutput().getValue(), writer.status());
                }
            } catch (InterruptedException e) {
                cancelWriting();
                throw new CancellationException("Cancelled during AVFMuxerSink.call()");
            } catch (Exception e) {
                cancelWriting();
                // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked
                // ones in a RuntimeException.
                throw Throwables.propagate(e);
            } finally {
                // Runs on every path, freeing the native start time and releasing the completion
                // block if it was created.
                CMTimeHeader.CMTime.safeFreeCMTime(startTime);
                if (completeBlock != null) {
                    completeBlock.release();
                }
            }
        });
        return null;
    }

    /**
     * Cancels the writer, stops the workers, then finishes every input so threads blocked in
     * awaitFinished wake up.
     */
    private void cancelWriting() {
        writer.cancelWriting();
        workers.forEach(StreamWorker::stop);
        inputs.forEach(MuxerInput::finish);
    }

    public Attribute2<TimeValue> getDescriptor() {
        return timecodeDurationSetting;
    }

    @Override
    public void dispose() {
        // Releases buffers still queued in the inputs as well as worker resources.
        workers.forEach(StreamWorker::dispose);
        inputs.forEach(MuxerInput::dispose);
    }

    public static Set<MediaOption> supportedTypes() {
        Set<MediaOption> result = Sets.newLinkedHashSet();
        result.add(MUXER_TYPE);
        return result;
    }

    private static NSString toFileType(MediaOption codec) {
        if (MUXER_TYPE.equals(codec)) {
            return AVMediaType.AVFileTypeQuickTimeMovie;
        }
        throw new IllegalArgumentException("Unsupported muxer type: " + codec);
    }

    static int timescaleOf(TimeBase timeBase) {
        // Uses only the denominator, cast to int: 1/25 gives 25, and the numerator is ignored.
        return (int) timeBase.getDenominator();
    }

    @Override
    public Object call() {
        return previousElement();
    }

}
