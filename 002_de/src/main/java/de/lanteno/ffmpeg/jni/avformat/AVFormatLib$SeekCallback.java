package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;

/**
 * Seek callback taking an offset and whence. seekSizeFlag in whence asks for the stream size
 * instead of a move.
 */
@Marked
public interface AVFormatLib$SeekCallback {
  @Labeled(value = "int64_t")
  long seek(@Labeled(value = "int64_t") long offset, int whence);
}
