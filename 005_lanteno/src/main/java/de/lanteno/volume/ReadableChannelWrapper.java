/*
 * Pass-through ReadableByteChannel that forwards read, isOpen and close to the wrapped channel.
 * Subclasses override these calls to add behaviour around them and can use the inherited logger.
 */
package de.lanteno.volume;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadableChannelWrapper
        implements ReadableByteChannel
{
    protected final Logger log = LoggerFactory.getLogger(getClass().getName());
    protected final ReadableByteChannel channel;

    protected ReadableChannelWrapper(ReadableByteChannel channel)
    {
        // The wrapper holds no extra state, so it is open exactly when the wrapped channel is.
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        return this.channel.read(dst);
    }

    @Override
    public boolean isOpen()
    {
        return this.channel.isOpen();
    }

    @Override
    public void close()
            throws IOException
    {
        this.channel.close();
    }
}
