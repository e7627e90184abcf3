/*
 * Adapts a ByteBuffer to ByteStream through its own index and absolute gets, so the buffer's
 * position is never moved; the buffer's limit marks the end, where readByte returns -1.
 */
package de.lanteno.bits;

import java.nio.ByteBuffer;

public class ByteBufferStream implements ByteStream {

  private final ByteBuffer buffer;

  private int position = 0;

  public ByteBufferStream(final ByteBuffer buffer, final int position) {
    this.buffer = buffer;
    this.position = position;
  }


  @Override public int readByte() {
    if (position < buffer.limit()) {
      return buffer.get(position++) & 0xff;
    }
    return -1;
  }


  @Override public int readInto(final ByteBuffer bb) {
    // Copies until bb is full or the data runs out; returns the count copied, or -1 if there was
    // nothing.
    final int numBytes = bb.remaining();
    for (int i = 0; i < numBytes; i++) {
      final int b = readByte();
      if (b != -1) {
        bb.put((byte) b);
      } else {
        return i > 0 ? i : -1;
      }
    }
    return numBytes;
  }


  @Override public long getPosition() {
    return position;
  }
}
