/*
 * Read-only seekable channel that keeps its position in a plain field. position first checks that
 * the channel is open and rejects negative values, while write and truncate always throw.
 */
package de.lanteno.readahead;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

public abstract class SeekableReadChannel extends AsyncReadChannel implements SeekableByteChannel {

  private long currentPosition;

  @Override
  public int write(ByteBuffer buffer) {
    // Throws UnsupportedOperationException, whereas truncate throws NonWritableChannelException.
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
    // A position past the end is accepted; only negative values are refused.
    Preconditions.checkArgument(newPosition >= 0, "Position is negative: [" + newPosition + "]");
    this.currentPosition = newPosition;
    return this;
  }

  /**
   * Not supported, a read channel does not implement writable functionality
   */
  @Override
  public final SeekableByteChannel truncate(long size) {
    throw new NonWritableChannelException();
  }

}
