/*
 * Extends the read wrapper to the full SeekableByteChannel contract by forwarding writes,
 * positioning, size and truncation to the same channel.
 */
package de.lanteno.volume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class SeekableChannelWrapper
        extends ReadableChannelWrapper
        implements SeekableByteChannel
{
    /**
     * Same object as the inherited channel field, kept with its wider type so the seek methods
     * need no casts.
     */
    protected final SeekableByteChannel seekableChannel;

    protected SeekableChannelWrapper(SeekableByteChannel channel)
    {
        super(channel);
        this.seekableChannel = channel;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        return this.seekableChannel.read(dst);
    }

    @Override
    public int write(ByteBuffer src)
            throws IOException
    {
        return this.seekableChannel.write(src);
    }

    @Override
    public long position()
            throws IOException
    {
        return this.seekableChannel.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition)
            throws IOException
    {
        // Returns the wrapped channel's result, which is that channel itself when it follows the
        // interface contract, so calls chained after this one bypass the wrapper.
        return this.seekableChannel.position(newPosition);
    }

    @Override
    public long size()
            throws IOException
    {
        return this.seekableChannel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size)
            throws IOException
    {
        return this.seekableChannel.truncate(size);
    }
}
