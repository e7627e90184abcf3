/*
 * Decorates a SeekableReadChannel so that every publisher request and every seek is recorded by a
 * ReadRecorder. The source, the current position and the size are forwarded unchanged. The static
 * factories return ChannelFactory lambdas that wrap whichever channel they are given.
 */
package de.lanteno.recording;

import de.lanteno.io.ByteSource;
import de.lanteno.io.CopyDestination;
import de.lanteno.io.ChannelFactory;
import de.lanteno.readahead.SeekableReadChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Publisher;

public class RecordingPublisherChannel extends SeekableReadChannel {
    private final SeekableReadChannel channel;

    private final ReadRecorder recorder;

    public RecordingPublisherChannel(SeekableReadChannel channel) {
        this(channel, null);
    }

    public RecordingPublisherChannel(SeekableReadChannel channel, CopyDestination target) {
        this.channel = channel;
        this.recorder = new ReadRecorder(channel, target);
    }

    public static ChannelFactory factory() {
        // The cast throws ClassCastException if the factory is applied to a channel that is not a
        // SeekableReadChannel.
        return channel -> new RecordingPublisherChannel((SeekableReadChannel) channel);
    }

    public static ChannelFactory factoryWith(CopyDestination target) {
        return channel -> new RecordingPublisherChannel((SeekableReadChannel) channel, target);
    }

    @Override
    public ByteSource getSource() {
        return channel.getSource();
    }

    @Override
    public CompletableFuture<Publisher<ByteBuffer>> requestPublisher(int readAheadSize) {
        // The requested read-ahead size is recorded as the read, not the bytes the publisher later
        // delivers.
        return channel.requestPublisher(recorder.recordRead(readAheadSize));
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        // startBlock runs before the delegate moves, so the block is closed even if the seek then
        // fails.
        return channel.position(recorder.startBlock(newPosition));
    }

    @Override
    public long position() {
        return channel.position();
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public void close() {
        // The recorder closes first because its close still asks the wrapped channel for its size.
        // The wrapped channel and this channel's own resources close after it.
        recorder.close();
        channel.close();
        super.close();
    }
}
