/*
 * Holds one packet's stream index, payload buffer, flags and timestamp, and hands them out through
 * the PacketData accessors.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.primitives.Ints;

import de.lanteno.media.av.stream.packet.PacketData;

import java.nio.ByteBuffer;

class AVPacketData implements PacketData {

  final int streamIndex;
  final ByteBuffer buffer;
  final int flags;
  final long timestamp;

  AVPacketData(int aStreamIndex, ByteBuffer aBuffer, int aFlags, long aTimestamp) {
    streamIndex = aStreamIndex;
    buffer = aBuffer;
    flags = aFlags;
    timestamp = aTimestamp;
  }

  @Override
  public int getStreamIndex() {
    return streamIndex;
  }

  @Override
  public ByteBuffer getBuffer() {
    // Wraps the whole backing array in a new buffer with position 0 and limit at the array length;
    // a buffer with no accessible array makes array() throw.
    return ByteBuffer.wrap(buffer.array());
  }

  @Override
  public int getFlags() {
    return flags;
  }

  @Override
  public int getTimestamp() {
    // Guava's checkedCast throws IllegalArgumentException when the long timestamp does not fit in
    // an int, for example 3000000000.
    return Ints.checkedCast(timestamp);
  }

}
