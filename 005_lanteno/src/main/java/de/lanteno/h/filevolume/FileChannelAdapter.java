/*
 * Exposes a FileChannel through the plain NIO gathering, scattering and seekable channel
 * interfaces, so callers see only those interfaces rather than the FileChannel type. Every method
 * forwards directly to the wrapped channel, so position, size, open state and IOExceptions are
 * those of the underlying channel. Closing the adapter closes the wrapped channel too.
 */
package de.lanteno.h.filevolume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.SeekableByteChannel;

public class FileChannelAdapter implements GatheringByteChannel, ScatteringByteChannel, SeekableByteChannel {

    /**
     * Owned through the adapter; all reads, writes and seeks move this channel's single shared
     * position.
     */
    private final FileChannel channel;

    public FileChannelAdapter(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        return channel.read(byteBuffer);
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        return channel.write(byteBuffer);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    /**
     * Returns the adapter, not the FileChannel, so chained calls such as position(0).read(buf)
     * stay on the adapter.
     */
    @Override
    public SeekableByteChannel position(long l) throws IOException {
        channel.position(l);
        return this;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    /**
     * Returns this adapter for chaining, like position; the wrapped channel performs the
     * truncation and any position clamping.
     */
    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        channel.truncate(size);
        return this;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /**
     * Gathering write of length buffers starting at srcs[offset]; the count returned is the total
     * bytes written across them.
     */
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
