/*
 * Plays one audio track through an AudioToolbox audio queue. onStart picks the track and, for
 * planar sample formats, an interleaver; onFlush creates the queue and its output callback; start
 * fills and enqueues the first buffers and starts playback. After that the queue calls back
 * whenever it has finished with a buffer, and each callback pulls the next chunk, copies it in and
 * re-enqueues the buffer. A reentrant lock serialises copying, starting and stopping. End of
 * stream stops the queue, clears started and releases awaitStarted waiters.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import de.lanteno.apple.frameworks.audiotoolbox.AudioChannelLayout;
import de.lanteno.apple.frameworks.audiotoolbox.AudioQueue;
import de.lanteno.apple.frameworks.audiotoolbox.AudioToolbox;
import de.lanteno.apple.frameworks.coreaudio.AudioStreamBasicDescription;
import de.lanteno.jna.CLibrary;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.util.AudioFormats;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioQueueAudioSink extends AbstractFilterElement {
    /**
     * Number of queue buffers filled before playback starts.
     */
    private static final int BUFFER_COUNT = 3;
    private AudioTrack stream;
    Logger log = LoggerFactory.getLogger(getClass().getName());
    private AudioToolbox.AudioQueueOutputCallback outputCallback;
    private AudioQueue audioQueue;
    private Lock lock = new ReentrantLock();
    /**
     * Capacity in bytes of each queue buffer; copyChunkToBuffer rejects larger chunks.
     */
    private static final int BUFFER_SIZE = 288000;
    /**
     * Set only after start has enqueued all BUFFER_COUNT buffers and started the queue; cleared at
     * end of stream.
     */
    final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Counted down only in releaseChunk at end of stream, so awaitStarted returns then.
     */
    private CountDownLatch startedLatch = new CountDownLatch(1);
    /**
     * Null for packed formats, whose bytes are copied unchanged.
     */
    private BufferWriter bufferWriter;

    @Override
    protected void onStart() {
        ImmutableList<MediaTrack> mediaTracks = selectedElements();
        // A second onStart on the same sink is rejected because stream is already set.
        if(stream != null){
            throw new IllegalStateException("multiple stream not supported");
        }
        Preconditions.checkArgument(mediaTracks.get(0) instanceof AudioTrack, "only audio streams supported");
        stream = (AudioTrack) mediaTracks.get(0);
        // Planar tracks keep each channel in its own buffer; the writer for the matching packed
        // format puts them in frame-interleaved order.
        if (stream.getSampleFormat().isPlanar()) {
            bufferWriter = createBufferWriter(SampleFormat.toPacked(stream.getSampleFormat()));
        }
    }

    protected MediaTrack selectTrack(MediaTrack mediaTrack) {
        return mediaTrack;
    }

    /**
     * Returns null for any sample format without a writer.
     */
    private BufferWriter createBufferWriter(SampleFormat packedSampleFormat) {
        BufferWriter writer = null;
        switch (packedSampleFormat){
            case UNSIGNED_8_BIT: {
                writer =  new ByteInterleaver(this);
                break;
            }
            case SIGNED_16_BIT: {
                writer =  new ShortInterleaver(this);
                break;
            }
            case SIGNED_32_BIT: {
                writer =  new IntInterleaver(this);
                break;
            }
            case FLOAT: {
                writer =  new FloatInterleaver(this);
                break;
            }
            case DOUBLE: {
                writer =  new DoubleInterleaver(this);
                break;
            }
        }
        return writer;
    }

    @Override
    public void onFlush() {

        // The queue format comes from the track chosen in onStart, so onStart must run first.
        AudioStreamBasicDescription inputFormat = AudioFormats.toAudioStreamDescription(stream);

        if (log.isTraceEnabled()) {
            log.trace("inMetadata: {}", stream);
            log.trace("inputFormat: {}", inputFormat);
        }

        this.outputCallback = new AudioToolbox.AudioQueueOutputCallback() {
            @Override
            public void apply(Pointer inUserData, Pointer inAQ, Pointer inBufferRef) {

                log.trace("outputCallback called from {}", Thread.currentThread());

                // Views the buffer header the queue passes by reference, so the size written and
                // the buffer enqueued are the queue's own.
                AudioToolbox.AudioQueueBuffer buffer = (AudioToolbox.AudioQueueBuffer) Structure.newInstance(AudioToolbox.AudioQueueBuffer.class, inBufferRef);
                buffer.read();

                // At end of stream fillBuffer stops the queue and returns false, and this check
                // then throws IllegalStateException on the callback thread.
                Preconditions.checkState(fillBuffer(buffer), "buffer refill failed");
            }
        };

        this.audioQueue = AudioQueue.create(inputFormat, outputCallback);

        ChannelLayout channelLayout = stream.getChannelLayout();

        if (channelLayout != null) {
            setChannelLayout(channelLayout);
        }
    }

    /**
     * Ends playback: stops the queue and, even if stop throws, clears started and releases
     * awaitStarted waiters.
     */
    private void releaseChunk(MediaBuffer buffer) {

        Lock lock = this.lock;

        lock.lock();
        try {
            this.audioQueue.stop();

        } finally {
            started.set(false);
            startedLatch.countDown();
            lock.unlock();
        }
    }

    private MediaBuffer nextChunk() {

        MediaBuffer chunk = nextBuffer();
        MediaTrack track = chunk.get(MediaTrack.class);

        // Releases and skips chunks of tracks the predicate rejects; an end-of-stream marker is
        // returned whatever its track.
        while(!FlowControl.isEos(chunk) && !getPredicate().get().apply(track)){
            chunk.release();
            chunk = nextBuffer();
            track = chunk.get(MediaTrack.class);
        }

        return chunk;

    }

    private void copyChunkToBuffer(MediaBuffer chunk, AudioToolbox.AudioQueueBuffer audioQueueBuffer) {
        ByteBuffer[] buffers = chunk.getBuffers();

        int total = 0;

        Lock lock = this.lock;
        lock.lock();
        try {
            // Total bytes are the first buffer's size times the buffer count. For example, two
            // planar 16-bit planes of 4096 bytes each give 8192, so every plane is taken as equal
            // in size.
            long required = (long) buffers[0].limit() * buffers.length;
            if (required > BUFFER_SIZE) {
                // The chunk is released before throwing so its buffers are returned.
                chunk.release();
                throw new IllegalStateException("chunk of " + required + " bytes exceeds audio queue buffer size of " + BUFFER_SIZE + " bytes");
            }
            total = (int) required;

            if (bufferWriter != null) {
                bufferWriter.write(chunk, audioQueueBuffer);
            } else {


                // Direct buffers are copied with one native memcpy; heap buffers are copied byte
                // by byte with absolute gets, which leave the position unchanged.
                if (buffers[0].isDirect()) {
                    CLibrary.INSTANCE.memcpy(audioQueueBuffer.mAudioData,
                            Native.getDirectBufferPointer(buffers[0]),
                            total);
                } else {
                    for (int i = 0; i < total; i++) {
                        audioQueueBuffer.mAudioData.setByte(i, buffers[0].get(i));
                    }
                }
            }
            // The byte size is written into the native header before enqueueing, so the queue
            // plays exactly total bytes.
            audioQueueBuffer.mAudioDataByteSize = total;
            audioQueueBuffer.write();

            log.trace("buffer {} enqueud from {}", chunk, Thread.currentThread());

            // Once its data is copied, the chunk is released, and the queue owns the buffer after
            // enqueueBuffer.
            chunk.release();
            audioQueue.enqueueBuffer(audioQueueBuffer);

        } finally {
            lock.unlock();
        }

    }

    private void setChannelLayout(ChannelLayout channelLayout) {
        long channelMask = channelLayout.getChannelMask();
        log.debug("Setting channel layout to {} ({})", channelLayout, Long.toBinaryString(channelMask));
        if (channelMask == 0L) {
            // value 0 -> unknown
            return;
        }
        AudioChannelLayout layout = new AudioChannelLayout();
        // kAudioChannelLayoutTag_UseChannelBitmap
        layout.mChannelLayoutTag = 65536;
        // The mask is narrowed to int, so only its low 32 bits reach the layout.
        layout.mChannelBitmap = (int) channelMask;
        layout.write();
        audioQueue.setProperty(layout, layout.size());
    }

    /**
     * Fills and enqueues up to BUFFER_COUNT buffers, then primes and starts the queue. End of
     * stream during priming plays only the buffers already enqueued. The lock is reentrant, so
     * copyChunkToBuffer and releaseChunk can take it again on this thread.
     */
    public void start() {

        Lock lock = this.lock;
        lock.lock();
        try {
            for (int i = 0; i < BUFFER_COUNT; i++) {

                // A new queue buffer each iteration; the output callback later refills these same
                // buffers.
                AudioToolbox.AudioQueueBuffer buffer = audioQueue.allocateBuffer(BUFFER_SIZE);
                MediaBuffer chunk = nextChunk();

                if (FlowControl.isEos(chunk)) {
                    releaseChunk(chunk);
                    // buffers already enqueued still play; started stays false after end of stream
                    if (i > 0) {
                        audioQueue.prime();
                        audioQueue.start();
                    }
                    return;
                }

                copyChunkToBuffer(chunk, buffer);
            }
            log.trace("Priming and starting audio queue");
            audioQueue.prime();
            audioQueue.start();
            started.set(true);
        } finally {
            lock.unlock();
        }

        log.trace("audioqueue is started...");
    }

    /**
     * Waits until releaseChunk counts the latch down at end of stream.
     */
    public void awaitStarted() throws InterruptedException {
        startedLatch.await();
    }

    @Override
    public void dispose() {
        if(audioQueue!= null){
            audioQueue.dispose();
        }
        super.dispose();
    }

    /**
     * Waits at most the given time for the latch.
     */
    public void awaitStarted(long timeout, TimeUnit unit) throws InterruptedException {
        startedLatch.await(timeout, unit);
    }

    public boolean isStarted(){
        return started.get();
    }

    /**
     * Refills a buffer the queue has finished with; returns false at end of stream, after the
     * queue has been stopped.
     */
    private boolean fillBuffer(AudioToolbox.AudioQueueBuffer audioQueueBuffer) {
        MediaBuffer chunk = nextChunk();

        if (FlowControl.isEos(chunk)) {
            releaseChunk(chunk);
            return false;
        }

        copyChunkToBuffer(chunk, audioQueueBuffer);
        return true;
    }

}
