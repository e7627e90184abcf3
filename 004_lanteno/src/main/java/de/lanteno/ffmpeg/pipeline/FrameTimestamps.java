package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.ffmpeg.pipeline.timing.FrameTiming;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.time.Timestamp;

/**
 * Reads the presentation timestamp and frame rate from the sink link of the filter pipeline
 * instead of from the frame.
 */
class FrameTimestamps implements FrameTiming {

    final FilterPipeline source;

    FrameTimestamps(FilterPipeline v) {
        this.source = v;
    }

    @Override
    public Timestamp ptsTimestamp(AVFrame zero, StreamInfo _ignore) {
        return Timestamp.of(
                source.sinkLink().current_pts(),
                _ignore.timeBase());
    }

    @Override
    public Timestamp frameDuration(AVFrame frame, StreamInfo _ignore) {
        AVRational frameRate = source.sinkLink().frame_rate();
        return Timestamp.fraction(
                frameRate.den(),
                frameRate.num())
                .rescale(_ignore.timeBase());
    }
}
