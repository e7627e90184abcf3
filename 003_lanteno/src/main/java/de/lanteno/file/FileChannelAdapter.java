/*
 * Presents a FileChannel as a GatheringByteChannel, ScatteringByteChannel and SeekableByteChannel,
 * forwarding every call to it unchanged. Return values and IOExceptions pass straight through from
 * the wrapped channel.
 */
package de.lanteno.file;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SeekableByteChannel;

public class FileChannelAdapter implements GatheringByteChannel, ScatteringByteChannel, SeekableByteChannel {

    private final FileChannel channel;

    /**
     * The channel is stored as given; a null one fails with NullPointerException on the first
     * forwarded call.
     */
    public FileChannelAdapter(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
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
        // Returns the adapter rather than the channel, so chained calls keep going through the
        // adapter.
        channel.position(newPosition);
        return this;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        // Returns the adapter for the same reason as position(long).
        channel.truncate(size);

        return this;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // Closing the adapter closes the wrapped channel.
        channel.close();
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        return channel.write(srcs, offset, length);
    }

    @Override
    public long write(ByteBuffer[] srcs) throws IOException {
        return channel.write(srcs);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        return channel.read(dsts, offset, length);
    }

    @Override
    public long read(ByteBuffer[] dsts) throws IOException {
        return channel.read(dsts);
    }


}
