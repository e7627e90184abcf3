package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.filter.pts.PtsGenerator;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.MediaTrack;

/**
 * Passes frame PTS through in the track's time base; durations come from the filter's output frame
 * rate.
 */
final class TelecineTimestamps implements PtsGenerator {
    final VideoSinkFilter filter;

    TelecineTimestamps(VideoSinkFilter filter) {
        this.filter = filter;
    }


    @Override
    public Timestamp2 getPts(AVFrame frame, MediaTrack track) {
        return Timestamp2.ofTicksIn(frame.pts(), track.getMetadata());
    }

    @Override
    public Timestamp2 getDuration(AVFrame frame, MediaTrack stream) {
        // one frame at the filter's output frame rate
        final AVRational frameRate = filter.getStream().frame_rate();
        // One frame lasts den/num seconds, e.g. 30000/1001 fps gives 1001 ticks at 30000 per
        // second, about 33.4 ms.
        return Timestamp2.ofTicksAt(frameRate.den(), frameRate.num()).convert(stream.getMetadata());
    }
}
