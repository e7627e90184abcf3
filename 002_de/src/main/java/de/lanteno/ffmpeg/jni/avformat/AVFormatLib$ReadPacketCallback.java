package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;
import de.lanteno.jni.Pointer;

/**
 * Read callback. It fills at most bufferSize bytes at buffer and returns the count or a negative
 * error.
 */
@Marked
public interface AVFormatLib$ReadPacketCallback {
  int read_packet(@Labeled(value = "uint8_t*") Pointer<Byte> buffer, int bufferSize);
}
