/*
 * Feeds one track's frames into an AVAssetWriter input. Producers call enqueue() to put frames on
 * an unbounded queue. A block run on a per-track dispatch queue takes them off, converts them to
 * sample buffers and appends them while the writer input reports it is ready. An EOS frame or an
 * append failure marks the input finished and wakes awaitFinished(), and a stored failure is
 * rethrown to the next enqueue() for that track. start() must be called before awaitFinished().
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetWriter;
import de.lanteno.apple.frameworks.jni.avfoundation.AVAssetWriterInput;
import de.lanteno.apple.frameworks.jni.avfoundation.AVMediaType;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.coremedia.CMSampleBuffer;
import de.lanteno.apple.frameworks.jni.dispatch.dispatch;
import de.lanteno.apple.frameworks.jni.foundation.NSErrorException;
import de.lanteno.base.Disposable;
import de.lanteno.jni.Block;
import de.lanteno.jni.BlockRunnable;
import de.lanteno.jni.objc.NSObject;
import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeBase;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MuxerInput implements Disposable {

    private static Logger log = LoggerFactory.getLogger(MuxerInput.class);
    final AVAssetWriterInput writerInput;
    final Track track;
    /**
     * Serial dispatch queue on which AVFoundation runs writeBlock.
     */
    private final NSObject queue;
    private final Block<BlockRunnable> writeBlock;
    private final BlockingQueue<MediaBuffer> frames;
    /**
     * Failure from appending or from marking finished. It is written on the dispatch queue and
     * read by enqueue().
     */
    private Throwable error;
    private Lock lock = new ReentrantLock();
    private Condition finishedCondition = lock.newCondition();
    private boolean started, finished;

    MuxerInput(AVAssetWriter writer, Track track, Muxer.StreamConfig config) {
        queue = dispatch.dispatch_queue_create("AFMuxerInput " + track.getTitle(), null);
        this.track = track;
        MediaType mediaType = track.getMediaType();
        Preconditions.checkArgument(mediaType == MediaType.VIDEO || mediaType == MediaType.AUDIO,
                "Failed to create writer input, unsupported media type %s", mediaType);
        Preconditions.checkArgument(mediaType == MediaType.AUDIO || Codec2.H264.equals(track.getCodec()),
                "Unsupported video codec: %s", track.getCodec());
        // Only H.264 video and lossless audio pass. An audio codec that is not an AudioCodec fails
        // the cast with ClassCastException.
        Preconditions.checkArgument(mediaType == MediaType.VIDEO || ((AudioCodec) track.getCodec()).isLossless(),
                "Unsupported audio codec: %s", track.getCodec());
        writerInput = AVAssetWriterInput.assetWriterInputWithMediaType_outputSettings(mediaType == MediaType.VIDEO ? AVMediaType.VIDEO : AVMediaType.AUDIO, null);
        // Audio passes 0 as the time scale. Video uses the time scale of the time base configured
        // for its track.
        writerInput.setMediaTimeScale((mediaType == MediaType.AUDIO) ? 0 : TimeScaleUtil.toTimeScale((TimeBase) config.getTimeBase().lookup(track.getTimeBase())));

        frames = new LinkedBlockingQueue<>();
        writeBlock = Block.heapBlock((BlockRunnable) () -> {
            MediaBuffer frame = null;
            // Runs each time the writer input wants data and appends until it stops being ready or
            // the input finishes. take() blocks this queue until a frame arrives.
            while (!finished && writerInput.isReadyForMoreMediaData()) {
                CMSampleBuffer.CMSampleBufferRef sampleBuffer = null;
                try {
                    frame = frames.take();
                    if (FlowControl.isEos(frame)) {
                        markFinished();
                        return;
                    }
                    sampleBuffer = CMSampleBuffer.fromFrame(frame, config);
                    // A false return is turned into an exception that carries the writer's error.
                    if (!writerInput.appendSampleBuffer(sampleBuffer)) {
                        throw new NSErrorException(writer.error());
                    }
                } catch (Exception e) {
                    // The failure is kept for enqueue() to rethrow, and the input is ended.
                    error = e;
                    log.error("Failed to append buffer {} for stream {}", frame.getPts(), track.getTitle(), e);
                    markFinished();
                    return;
                } finally {
                    // The frame and its sample buffer are released after every attempt, whether it
                    // succeeded or not.
                    if (frame != null) {
                        frame.release();
                    }
                    CFBase.release(sampleBuffer);
                }
            }
        });
    }

    public MediaType getMediaType() {
        return track.getMediaType();
    }

    public void start() {
        // AVFoundation invokes the block on queue whenever the input can take more data.
        writerInput.requestMediaDataWhenReadyOnQueue_usingBlock(queue, writeBlock);
        lock.lock();
        started = true;
        lock.unlock();
    }

    /**
     * Called from writeBlock on EOS or failure. finished is set and waiters are woken even if
     * markAsFinished throws.
     */
    public void markFinished() {
        try {
            writerInput.markAsFinished();
        } catch (Exception e) {
            error = e;
        } finally {
            lock.lock();
            finished = true;
            finishedCondition.signalAll();
            lock.unlock();
        }
    }

    public void awaitFinished() {
        lock.lock();
        try {
            if (!started) {
                throw new IllegalStateException("Muxer input has not been started");
            }
            if (finished) {
                return;
            }
            try {
                // Returns after a single signal from markFinished().
                finishedCondition.await();
            } catch (InterruptedException e) {
                // Interruption is rethrown as an unchecked exception.
                throw new RuntimeException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public void dispose() {
        frames.forEach(MediaBuffer::release); // if there are remaining buffers in the queue, release them
        frames.clear();
    }

    public static RationalTime minDuration(List<MuxerInput> inputs) {
        // Returns the earliest start pts among the inputs' tracks. An empty list throws
        // NoSuchElementException from get().
        return inputs.stream().map(i -> i.track.getStartPts()).min(RationalTime::compareValue).get();
    }

    public static void enqueue(MediaBuffer frame, List<MuxerInput> inputs) {
        Track track = frame.getMetadata(Track.class);
        // The frame's track must equal some input's track; otherwise get() throws
        // NoSuchElementException.
        MuxerInput input = inputs.stream().filter(i -> i.track.equals(track)).findFirst().get();
        // A failure recorded on the writer side surfaces to the producer here, before the frame is
        // queued.
        if (input.hasError()) {
            throw Throwables.propagate(input.getError());
        }
        try {
            // The queue is unbounded, so put() does not wait for the writer to catch up.
            input.frames.put(frame);
        } catch (InterruptedException e) {
            throw new CancellationException("Cancelled during AVFMuxerInput.queueBuffer()");
        }
    }
}
