/*
 * Supplies frame timing from the filter pipe's output link instead of from the frame. The link's
 * current pts becomes the best-effort time in the stream's time base. The reciprocal of the link's
 * frame rate, converted to that time base, becomes the duration.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

class FrameTimestamps implements FrameTiming {

    final FilterPipe source;

    FrameTimestamps(FilterPipe v) {
        this.source = v;
    }

    @Override
    public TimeValue getBestEffortTime(AVFrame zero, Stream2 _ignore) {
        return TimeValue.of(
                source.getOutputLink().current_pts(),
                _ignore.getTimeBase());
    }

    @Override
    public TimeValue getPacketDuration(AVFrame frame, Stream2 _ignore) {
        AVRational frameRate = source.getOutputLink().frame_rate();
        return TimeValue.ofRational(
                frameRate.den(),
                frameRate.num())
                .convertTo(_ignore.getTimeBase());
    }
}
