/*
 * Turns raw tick counts from an AVFrame into TimeValues, with a separate missing-value test for
 * each field.
 */
package de.lanteno.ffmpeg.pipeline.timing;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

/**
 * Reads frame timing, returning TimeValue.INVALID when FFmpeg has no value. Each value is paired
 * with stream.getTimeBase().
 */
public class FrameTimingResolver implements FrameTiming {
    @Override
    public TimeValue getBestEffortTime(AVFrame frame, Stream2 stream) {
        long p = frame.best_effort_timestamp();
        // Only FFmpeg's no-PTS sentinel counts as absent; any other value, negative ones included,
        // is passed through.
        if (p == AVUtilLib.noPtsValue) {
            return TimeValue.INVALID;
        } else {
            return TimeValue.of(p, stream.getTimeBase());
        }
    }

    @Override
    public TimeValue getPacketDuration(AVFrame frame, Stream2 stream) {
        long duration = frame.duration();
        // Zero is the missing case. For example, 90 ticks in a 1/90000 time base is one
        // millisecond.
        if (duration == 0) {
            return TimeValue.INVALID;
        }
        return TimeValue.of(duration, stream.getTimeBase());
    }
}
