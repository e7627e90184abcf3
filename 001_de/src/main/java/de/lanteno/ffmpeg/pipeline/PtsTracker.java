/*
 * Times decoded audio frames by counting samples rather than trusting each frame's own timestamp.
 * The first frame seeds the clock from its best-effort timestamp, or from config.getDuration()
 * when it has none. Each call then returns the current time and advances it by nb_samples over the
 * sample rate.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

class PtsTracker implements FrameTiming {

    private TimeValue lastTimestamp = null;

    @Override
    public TimeValue getBestEffortTime(AVFrame frame, Stream2 config) {
        if (null == lastTimestamp) {
            if (frame.best_effort_timestamp() == AVUtilLib.noPtsValue) {
                // DefaultStream.getDuration() returns the stream's start time
                lastTimestamp = config.getDuration();
            }
            else {
                lastTimestamp = TimeValue.of(frame.best_effort_timestamp(), config.getTimeBase());
            }
        }
        // Example: 1024-sample frames at 44100 Hz with a first timestamp of 0 give 0, 1024/44100,
        // 2048/44100, and so on, each in the stream's time base.
        TimeValue prev = lastTimestamp.convertTo(config.getTimeBase());

        lastTimestamp = lastTimestamp.plus(frameTimestamp(frame, config));
        // A frame with zero samples leaves the time unchanged and throws IllegalStateException.
        Preconditions.checkState(lastTimestamp.isGreaterThan(prev),
                "pts should be strictly monoton, actual=%s, next=", prev, lastTimestamp);
        return prev;
    }

    @Override
    public TimeValue getPacketDuration(AVFrame frame, Stream2 config) {
        TimeValue frameDuration = frameTimestamp(frame, config)
                .convertTo(config.getTimeBase());
        // Durations use the same sample count and must be positive.
        Preconditions.checkState(frameDuration.isGreaterThan(TimeValue.ZERO));
        return frameDuration;
    }

    private TimeValue frameTimestamp(AVFrame frame, Stream2 config) {
        // nb_samples over the stream's getSampleRate(). A non-AudioStream config throws
        // ClassCastException.
        return TimeValue.ofRational(frame.nb_samples(), ((AudioStream)config).getSampleRate());
    }

}
