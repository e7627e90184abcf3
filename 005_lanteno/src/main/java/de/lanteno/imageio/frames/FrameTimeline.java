/*
 * Holds the time values at which frames are captured and hands them out through iteration. The
 * factories either wrap given values or build evenly spaced ones: sampleFrames spreads num values
 * from zero to the start of the stream's last frame, capping num at the number of frames the
 * duration holds.
 */
package de.lanteno.imageio.frames;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.stream.VideoStreamInfo;
import de.lanteno.media.av.time.MediaValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the time values at which frames are to be captured.
 */
public class FrameTimeline implements Iterable<MediaValue> {

  private static final Logger logger = LoggerFactory.getLogger(FrameTimeline.class);

  private final Iterable<MediaValue> values;

  /**
   * Directly provide time values. Neither uniqueness nor order is enforced by this.
   */
  private FrameTimeline(Iterable<MediaValue> values) {
    this.values = values;
  }
  
  public static FrameTimeline empty() {
    return FrameTimeline.of();
  }

  public static FrameTimeline of(MediaValue...values) {
    // List.of keeps the given order and rejects null elements.
    return new FrameTimeline(List.of(values));
  }

  public static FrameTimeline copyOf(Iterable<MediaValue> values) {
    List<MediaValue> list = new ArrayList<MediaValue>();
    values.forEach(list::add);
    return new FrameTimeline(list);
  }

  /**
   * Sample specified number of frames divided equally by the stream duration.
   */
  public static FrameTimeline sampleFrames(VideoStreamInfo s, int num) {
    Preconditions.checkArgument(num > 0, "Positive number of value requires");
    
    Preconditions.checkNotNull(s);
    MediaValue duration = s.getDuration();
    Preconditions.checkNotNull(duration, "Couldn't read duration from stream");
    FrameRate frameRate = s.getFrameRate();
    Preconditions.checkNotNull(frameRate, "Couldn't read framerate from stream");
    
    // The duration expressed in frames of the stream's rate; e.g. 10 s at 25 fps gives 250.
    long availableFrames = duration.toRate(frameRate).value;
    if (num > availableFrames) {
      logger.debug("Limiting frame extraction to amount of frames {}", availableFrames);
      num = Ints.checkedCast(availableFrames);
    }
    
    /* Use duration minus last frame as limit */
    MediaValue stepEnd = duration.minus(MediaValue.of(1L, frameRate));
    
    MediaValue[] values = new MediaValue[num];
    values[0] = MediaValue.ZERO;
    for (int i = 1; i < values.length; ++i) {
        // Evenly spaced from zero to stepEnd; e.g. num 5 with stepEnd 9.96 s gives 0, 2.49, 4.98,
        // 7.47 and 9.96 s. With num 1 the loop does not run, so no division by zero occurs.
        values[i] = stepEnd.times(((float) i) / (values.length - 1));
    }
    return new FrameTimeline(List.of(values));
  }
  
  @Override
  public Iterator<MediaValue> iterator() {
    return values.iterator();
  }

}
