/*
 * Mutable holder of a stream's time base, start, duration, bit rate and index.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

class StreamTiming {

  public TimeBase base;
  public TimeValue start;
  public TimeValue duration;
  public long bitRate;
  public int index;

}
