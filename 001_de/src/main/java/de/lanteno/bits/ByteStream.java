package de.lanteno.bits;

import java.nio.ByteBuffer;

/**
 * Byte source a BitReader draws from. readByte returns the next byte as 0..255, or -1 at the end.
 */
public interface ByteStream {

  int readByte();

  /**
   * Fills the buffer's remaining space; returns the count copied, or -1 when nothing was left.
   */
  int readInto(ByteBuffer buffer);

  long getPosition();
}
