/*
 * Frame timing for the telecine output. Each frame's time is its pts in the track's time base, and
 * its duration is one frame at the filter's output frame rate.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.pipeline.BufferSinkFilter;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;

final class TelecineTimestamps implements FrameTiming {
    final BufferSinkFilter filter;

    TelecineTimestamps(BufferSinkFilter filter) {
        this.filter = filter;
    }


    @Override
    public TimeValue getBestEffortTime(AVFrame frame, Stream2 track) {
        return TimeValue.of(frame.pts(), track.getTimeBase());
    }

    @Override
    public TimeValue getPacketDuration(AVFrame frame, Stream2 stream) {
        // one frame at the filter's output frame rate (the sink link's, which the output stream holds)
        final FrameRate frameRate = ((VideoStream) filter.getOutput()).getFrameRate();
        // The duration is the inverse of the rate, e.g. 30000/1001 fps gives 1001/30000 s, about
        // 33.4 ms, which is then converted into the stream's time base.
        return TimeValue.ofRational(frameRate.getDenominator(), frameRate.getNumerator()).convertTo(stream.getTimeBase());
    }
}
