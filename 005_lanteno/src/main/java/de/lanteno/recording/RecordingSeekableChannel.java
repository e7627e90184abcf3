/*
 * Wraps a SeekableByteChannel and records its reads and seeks with a ReadRecorder. Writes,
 * truncation, size and position queries pass straight through and are not recorded. After close(),
 * toRecord and getOpenDuration return the access pattern and the time the channel was open. Before
 * close they throw IllegalStateException.
 */
package de.lanteno.recording;

import de.lanteno.io.CopyDestination;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.time.Duration;

public class RecordingSeekableChannel implements SeekableByteChannel {
    private final SeekableByteChannel delegate;
    protected final CopyDestination target;
    private final ReadRecorder recorder;

    public RecordingSeekableChannel(SeekableByteChannel channel) {
        this(channel, null);
    }

    public RecordingSeekableChannel(SeekableByteChannel delegate, CopyDestination target) {
        // The recorder's stopwatch starts here, so the open duration counts from construction.
        this.recorder = new ReadRecorder(delegate, target);
        this.delegate = delegate;
        this.target = target;
    }

    public AccessRecord toRecord() {
        return recorder.toRecord();
    }

    public Duration getOpenDuration() {
        return recorder.getOpenDuration();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        int bytesRead = delegate.read(dst);
        // The delegate's result, including -1 at end of stream, is counted and then returned
        // unchanged.
        return recorder.recordRead(bytesRead);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return delegate.write(src);
    }

    @Override
    public long position() throws IOException {
        return delegate.position();
    }

    @Override
    public SeekableByteChannel position(long pos) throws IOException {
        // The block is closed before the delegate moves, and the target becomes the next block's
        // start.
        return delegate.position(recorder.startBlock(pos));
    }

    @Override
    public long size() throws IOException {
        return delegate.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        return delegate.truncate(size);
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public void close() throws IOException {
        // The recorder queries the delegate's size while closing, so it has to close before the
        // delegate does.
        recorder.close();
        delegate.close();
    }
}
