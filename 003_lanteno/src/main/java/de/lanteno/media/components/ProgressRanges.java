package de.lanteno.media.components;

import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.Timecode;

/**
 * Progress is counted in ticks of a timebase, so the range tells listeners how many ticks make up
 * one second of media.
 */
public class ProgressRanges {
  public static final TimeBase        DEFAULT_PROGRESS_RANGE = TimeBase.of(1,100);
  /**
   * creates the timebase used as range for progress values
   * for video mediafiles: the video track's timebase (the frame rate's timebase for fixed-frame-rate video)
   * for non video mediafiles: timebase defaults to 1/100
   */
  public static TimeBase             progressRange( MediaFile mediaFile ) {
    VideoTrack vt = mediaFile.getVideoTrack();
    // Files without a video track, or not typed as video, fall back to hundredths (1/100).
    if ( vt == null || ! mediaFile.getContainerFormat().getMediaTypes().contains( MediaType.VIDEO ) ) return DEFAULT_PROGRESS_RANGE;
    if ( vt.isFixedFrameRate() ) {
      // Fixed-frame-rate video counts in the frame rate's timebase rather than the track's own.
      return TimeBase.of( vt.getFrameRate().getTimeBase() );
    } else {
      return vt.getTimeBase();
    }
  }

  public static long                 progressValue(MediaFile mf) {
    return computeProgress(  mf, false);
  }

  public static long                 computeProgress( MediaFile mediaFile , boolean atStart) {
    return computeProgress( progressRange(mediaFile) , mediaFile.getTimecode(), atStart );
  }

  public static long                 computeProgress( TimeBase  rangeDefintion , Timecode current , boolean atStart) {
    // atStart always yields 0, as does a missing timecode or range.
    if (atStart) return 0;
    if ( current == null || rangeDefintion == null ) return 0;
    // Converts the position into the range and keeps its numerator, e.g. 2 s in a 1/100 range
    // gives 200.
    return current.toRationalTime().convertTo( rangeDefintion ).ticks;
  }
}
