/*
 * Decorates a SeekableByteChannel so that reads and seeks feed an AccessRecorder. Writes,
 * truncation, size and open state pass through unrecorded. After close() the caller can fetch the
 * access record and the open duration; before close both throw IllegalStateException.
 */
package de.lanteno.recording;

import de.lanteno.content.OutputSink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.time.Duration;

public class RecordingSeekableChannel implements SeekableByteChannel {
    private final SeekableByteChannel channel;
    protected final OutputSink sink;
    private final AccessRecorder recorder;

    public RecordingSeekableChannel(SeekableByteChannel channel) {
        this(channel, null);
    }

    public RecordingSeekableChannel(SeekableByteChannel channel, OutputSink sink) {
        this.recorder = new AccessRecorder(channel, sink);
        this.channel = channel;
        this.sink = sink;
    }

    public AccessRecord toRecord() {
        return recorder.toRecord();
    }

    public Duration openDuration() {
        return recorder.openDuration();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
            // Records the count the wrapped read returned; an end-of-stream -1 counts as zero
            // bytes but is passed back unchanged.
            return recorder.recordReadSize(channel.read(dst));
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // Only explicit seeks start a new block; sequential reads stay in the current block
        // however far they advance.
        return channel.position(recorder.startBlock(newPosition));
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        return channel.truncate(size);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // The recorder closes first because it queries the channel size, which needs the channel
        // still open.
        recorder.close();
        channel.close();
    }
}
