/*
 * Wraps Annex B codec data that is too short to parse as a DataBlock. The buffer is kept as-is and
 * the length is the one given at construction.
 */
package de.lanteno.media.av.audiomapping;

import de.lanteno.media.av.track.extension.DataBlock;

import java.nio.ByteBuffer;

class RawCodecData implements DataBlock {

  final ByteBuffer buffer;
  final int headerLength;
  final AvcConfigFilter owner;

  RawCodecData(
      final AvcConfigFilter filter,
      final ByteBuffer data,
      final int headerLength) {
    this.owner = filter;
    this.buffer = data;
    this.headerLength = headerLength;
  }

  @Override
  public ByteBuffer getBuffer() {
    return this.buffer;
  }

  @Override
  public int getLength() {
    // Reports the given length rather than the buffer's limit.
    return this.headerLength;
  }
}
