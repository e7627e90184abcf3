/*
 * Timing for tempo-changed audio, counted in a 1/sampleRate time base. Times start from the track
 * duration on the first call and advance by each frame's sample count, and durations are the
 * frame's sample count.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

/**
 * Generates audio timestamps by counting the samples of the frames passed so far.
 */
final class TempoTimestamps implements FrameTiming {
    /**
     * Time for the next frame; it is null until the first getBestEffortTime call and then carries
     * over between calls.
     */
    TimeValue pending;


    @Override
    public TimeValue getBestEffortTime(AVFrame frame, Stream2 track) {
        if (pending == null) {
            pending = track.getDuration().convertTo(TimeBase.of(1L, ((AudioStream) track).getSampleRate()));
        }
        // Returns the time before advancing, e.g. at 48000 Hz with 1024-sample frames starting at
        // d, successive calls give d, d+1024 and d+2048.
        TimeValue result = pending;
        pending = pending.plus(frame.nb_samples());
        return result;
    }

    @Override
    public TimeValue getPacketDuration(AVFrame frame, Stream2 track) {
        return TimeValue.of(frame.nb_samples(), TimeBase.of(1L, ((AudioStream) track).getSampleRate()));
    }
}
