/*
 * Wraps an assembled AVC configuration record buffer as a DataBlock and keeps a reference to the
 * AvcConfigFilter that built it.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.av.track.extension.DataBlock;

import java.nio.ByteBuffer;

class AvcConfigCodecData implements DataBlock {

  final ByteBuffer buffer;
  final AvcConfigFilter owner;

  AvcConfigCodecData(final AvcConfigFilter filter, final ByteBuffer buffer) {
    this.owner = filter;
    this.buffer = buffer;
  }

  @Override
  public ByteBuffer getBuffer() {
    return this.buffer;
  }

  @Override
  public int getLength() {
    // This uses the limit rather than the remaining bytes, so the length does not change if a
    // reader moves the position.
    return this.buffer.limit();
  }
}
