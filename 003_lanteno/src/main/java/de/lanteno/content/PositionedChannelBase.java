/*
 * Gives seekable channels a read-only base. It keeps the current position in a field and validates
 * it, leaves reading to subclasses, and makes write and truncate always throw
 * NonWritableChannelException.
 */
package de.lanteno.content;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

public abstract class PositionedChannelBase extends ChannelBase implements SeekableByteChannel
{

    private long currentPosition;

    @Override
    public final int write(ByteBuffer src) {
        throw new NonWritableChannelException();
    }


    @Override
    public long position() {
        ensureOpen();
        return currentPosition;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        ensureOpen();
        // Negative positions are rejected with IllegalArgumentException; positions past the end
        // are not checked here.
        Preconditions.checkArgument(newPosition >= 0, "Position is negative: [" + newPosition + "]");
        currentPosition = newPosition;
        return this;
    }


    @Override
    public final SeekableByteChannel truncate(long size)
    {
        throw new NonWritableChannelException();
    }


}
