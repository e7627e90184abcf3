package de.lanteno.content;

import java.io.UncheckedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * Open state of a readable channel: open until close() is called, after which every access fails.
 */
public abstract class ChannelBase implements ReadableByteChannel
{
    private volatile boolean open = true;

    @Override
    public boolean isOpen()
    {
        return open;
    }

    /**
     * Marks the channel closed; subclasses release their resources and call this.
     */
    @Override
    public void close()
    {
        open = false;
    }

    /**
     * Throws an unchecked ClosedChannelException once the channel is closed.
     */
    protected void ensureOpen()
    {
        if (!open)
        {
            throw new UncheckedIOException(new ClosedChannelException());
        }
    }
}
