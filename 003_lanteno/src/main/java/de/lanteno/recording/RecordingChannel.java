/*
 * Wraps a PositionedChannel so that every publisher request and position change goes to an
 * AccessRecorder before being forwarded. Chunk cache, read-ahead policy, position and size come
 * straight from the wrapped channel. The factory methods expose it as a ChannelDecorator, casting
 * whatever channel they receive to PositionedChannel.
 */
package de.lanteno.recording;

import de.lanteno.content.ChannelDecorator;
import de.lanteno.content.OutputSink;
import de.lanteno.g.cache.ChunkCache;
import de.lanteno.g.cache.PositionedChannel;
import de.lanteno.content.cache.ReadAheadPolicy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Publisher;

public class RecordingChannel extends PositionedChannel {

    private final PositionedChannel delegate;
    private final AccessRecorder recorder;

    public RecordingChannel(PositionedChannel channel) {
        this(channel, null);
    }

    public RecordingChannel(PositionedChannel channel, OutputSink sink) {
        delegate = channel;
        recorder = new AccessRecorder(channel, sink);
    }

    public static ChannelDecorator factory() {
        // The cast throws ClassCastException when the decorated channel is not a
        // PositionedChannel.
        return channel -> new RecordingChannel((PositionedChannel) channel);
    }

    public static ChannelDecorator factory(OutputSink sink) {
        return channel -> new RecordingChannel((PositionedChannel) channel, sink);
    }

    @Override
    public ChunkCache getChunkCache() {
        return delegate.getChunkCache();
    }

    @Override
    public ReadAheadPolicy getReadAheadPolicy() {
        return delegate.getReadAheadPolicy();
    }

    @Override
    public CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int min) {
        // Records the requested minimum size, not the bytes the publisher later delivers, as the
        // read size.
        return delegate.requestPublisher(recorder.recordReadSize(min));
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        return delegate.position(recorder.startBlock(newPosition));
    }

    @Override
    public long position() {
        return delegate.position();
    }

    @Override
    public long size() throws IOException {
        return delegate.size();
    }

    @Override
    public void close() {
        // The recorder closes first so that its size query on the wrapped channel runs while that
        // channel is still open.
        recorder.close();
        delegate.close();
        super.close();
    }
}
