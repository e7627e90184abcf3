/*
 * Converts between the byte size of an audio buffer and its frame count, using the stream's sample
 * format and channel layout and treating planar and interleaved data differently.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Stream;

/**
 * Helpers for converting between audio buffer sizes and frame counts.
 */
public class AudioFrames
{
  public static int countFrames(MediaBuffer buffer)
  {
    Preconditions.checkNotNull(buffer, "null in-buffer");
    Picture stream = (Picture) buffer.getMetadata(Stream.class);
    int bufSize = buffer.getBuffer(0).limit();

    if (!stream.getSampleFormat().isPlanar())
    {
      // The records will be interleaved.
      int numChannels = stream.getChannelLayout().trackCount();
      bufSize = bufSize / numChannels;
    }
    int bytesPerSample = stream.getSampleFormat().getBitsPerSample() / 8;

    // For example, an interleaved 16-bit stereo buffer with limit 4096 gives 4096 / 2 = 2048 bytes
    // per channel, then 2048 / 2 = 1024 frames; only buffer 0 is measured.
    int numFrames = bufSize / bytesPerSample;

    return numFrames;
  }
  
  public static long bytesForFrames(long samples, Picture type)
  {
    long bytes = samples * type.getSampleFormat().getBitsPerSample() / 8L;
    if (type.getSampleFormat().isPlanar())
    {
      return bytes;
    }
    else
    {
      // Interleaved data stores one sample per channel per frame in a single buffer, so the
      // per-channel byte count is multiplied back up by the track count.
      return bytes * type.getChannelLayout().trackCount();
    }
  }
  

}
