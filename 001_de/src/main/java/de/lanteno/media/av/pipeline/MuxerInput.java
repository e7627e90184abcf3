/*
 * Feeds one stream into an AVAssetWriterInput. The producer side calls queueBuffer, which puts
 * buffers into an unbounded blocking queue and rethrows any error the input has stored.
 * AVFoundation runs writeBlock on this input's dispatch queue whenever the writer input wants
 * data. The block takes queued buffers, converts and appends them, and stops when the input is not
 * ready, an end-of-stream buffer arrives, or an append fails. finish marks the input done and
 * wakes awaitFinished under the shared lock. Calls must follow the order construct, add to the
 * writer, start, queue buffers, awaitFinished, dispose.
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
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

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
    private static Logger logger = LoggerFactory.getLogger(MuxerInput.class);

    final AVAssetWriterInput writerInput;
    final Stream2 stream;

    /**
     * A serial dispatch queue, since the attribute is null, so write block runs for this input
     * never overlap.
     */
    private final NSObject dispatchQueue;
    private final Block<BlockRunnable> writeBlock;
    /**
     * Unbounded, so put never waits for capacity; the write block's take waits until a buffer
     * arrives.
     */
    private final BlockingQueue<MediaBuffer> queue;
    /**
     * Set by the write block or by finish; queueBuffer rethrows it on the next call.
     */
    private Throwable error;
    private Lock lock = new ReentrantLock();
    /**
     * Signalled by finish and awaited in awaitFinished; both use lock.
     */
    private Condition writableCondition = lock.newCondition();
    private boolean started;
    private boolean finished;

    MuxerInput(AVAssetWriter writer, Stream2 stream, StreamConfig config) {
        this.dispatchQueue = dispatch.dispatch_queue_create("AFMuxerInput " + stream.getTitle(), null);
        this.stream = stream;
        MediaType mediaType = stream.getMediaType();
        // Video must be ProRes and audio must be a PCM StreamCodec. The cast on the
        // audio check only runs for audio, because the || stops early for video.
        Preconditions.checkArgument(mediaType == MediaType.VIDEO || mediaType == MediaType.AUDIO,
            "Failed to create writer input, unsupported media type %s", mediaType);
        Preconditions.checkArgument(mediaType == MediaType.AUDIO || Codec2.PRORES.equals(stream.getCodecType()),
            "Unsupported video codec: %s", stream.getCodecType());
        Preconditions.checkArgument(mediaType == MediaType.VIDEO || ((StreamCodec) stream.getCodecType()).isPcm(),
            "Unsupported audio codec: %s", stream.getCodecType());

        writerInput = AVAssetWriterInput.assetWriterInputWithMediaType_outputSettings(
            mediaType == MediaType.VIDEO ? AVMediaType.AVMediaTypeVideo : AVMediaType.AVMediaTypeAudio,
            null);
        // Audio gets time scale 0, while video uses the configured or stream time-base
        // denominator, e.g. 1/25 gives 25.
        writerInput.setMediaTimeScale(
            mediaType == MediaType.AUDIO ? 0 : AVFoundationMuxer.timescaleOf(
                config.getTimeBase().valueOrDefault(stream.getTimeBase())));
        queue = new LinkedBlockingQueue<>();

        // Appends queued buffers as long as the writer input accepts more data
        writeBlock = Block.heapBlock((BlockRunnable) () -> {
            MediaBuffer buffer = null;
            // Leaving the loop while the input is not ready ends this run, and AVFoundation calls
            // the block again once the input accepts data.
            while (!finished && writerInput.isReadyForMoreMediaData()) {
                CMSampleBuffer.CMSampleBufferRef pixelBuffer = null;
                try {
                    buffer = queue.take();
                    // The EOS buffer finishes the input; the finally block still releases it.
                    if (FlowControl.isEos(buffer)) {
                        finish();
                        break;
                    }
                    pixelBuffer = CMSampleBuffer.fromMediaBuffer(buffer, config);
                    if (!writerInput.appendSampleBuffer(pixelBuffer)) {
                        throw new NSErrorException(writer.error());
                    }
                } catch (Exception e) {
                    // The error is stored for queueBuffer to rethrow, and finish wakes
                    // awaitFinished so the muxer does not wait forever.
                    error = e;
                    logger.error("Failed to append buffer {} for stream {}",
                        new Object[]{buffer.getPts(), stream.getTitle(), e});
                    finish();
                    break;
                } finally {
                    // Every taken buffer is released here whether it was appended, was EOS, or
                    // failed.
                    if (buffer != null) {
                        buffer.release();
                    }

                    CFBase.release(pixelBuffer);
                }
            }
        });
    }

    public MediaType getMediaType() {
        return stream.getMediaType();
    }

    public void start() {
        // The block is registered before started is set; awaitFinished throws
        // IllegalStateException if called earlier.
        writerInput.requestMediaDataWhenReadyOnQueue_usingBlock(dispatchQueue, writeBlock);
        lock.lock();
        try {
            started = true;
        } finally {
            lock.unlock();
        }
    }

    public void finish() {
        // A failure in markAsFinished is stored as the error, yet finished is still set and
        // waiters are signalled.
        try {
            writerInput.markAsFinished();
        } catch (Exception e) {
            error = e;
        } finally {
            lock.lock();
            try {
                finished = true;
                writableCondition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns at once if already finished; otherwise it waits for finish's signal, wrapping an
     * interrupt in RuntimeException.
     */
    public void awaitFinished() {
        lock.lock();
        try {
            if (started) {
                if (!finished) {
                    try {
                        writableCondition.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            } else {
                throw new IllegalStateException("Muxer input has not been started");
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
        // Releases buffers that the write block never took, then empties the queue.
        queue.forEach(MediaBuffer::release);
        queue.clear();
    }

    /**
     * Returns the smallest stream duration; an empty list makes get throw NoSuchElementException.
     */
    public static TimeValue minTimecodeDuration(List<MuxerInput> inputs) {
        return inputs.stream()
            .map(input -> input.stream.getDuration())
            .min(TimeValue::compare)
            .get();
    }

    /**
     * Matches the buffer's Stream2 metadata by equals; a buffer for a stream with no input makes
     * get throw NoSuchElementException.
     */
    public static void queueBuffer(MediaBuffer buffer, List<MuxerInput> inputs) {
        Stream2 target = buffer.getMetadata(Stream2.class);
        MuxerInput muxerInput = inputs.stream()
            .filter(input -> input.stream.equals(target))
            .findFirst()
            .get();
        // A stored error is rethrown before queueing, and the buffer is not queued in that case.
        if (muxerInput.hasError()) {
            throw Throwables.propagate(muxerInput.getError());
        }
        try {
            muxerInput.queue.put(buffer);
        } catch (InterruptedException e) {
            throw new CancellationException("Cancelled during AVFMuxerInput.queueBuffer()");
        }
    }

}
