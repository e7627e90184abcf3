/*
 * Keeps the read position of a ReactiveChannel in a field for seeking and rejects negative
 * positions. write throws UnsupportedOperationException and can be overridden; truncate is final
 * and throws NonWritableChannelException.
 */
package de.lanteno.g.cache;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Seekable read-only variant of {@link ReactiveChannel}.
 */
public abstract class PositionedChannel extends ReactiveChannel implements SeekableByteChannel
{

    private long currentPosition;

    @Override
    public int write(ByteBuffer src) {
        throw new UnsupportedOperationException();
    }


    @Override
    public long position() {
        ensureOpen();
        return currentPosition;
    }

    @Override
    public SeekableByteChannel position(long newPosition) {
        ensureOpen();
        // Positions past the end are not checked here; negative ones fail with
        // IllegalArgumentException.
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
