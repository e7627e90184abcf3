package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;
import de.lanteno.jni.Pointer;

/**
 * Write callback. It consumes bufferSize bytes starting at buffer and returns the result to native
 * code.
 */
@Marked
public interface AVFormatLib$WritePacketCallback {
  int write_packet(@Labeled(value = "uint8_t*") Pointer<Byte> buffer, int bufferSize);
}
