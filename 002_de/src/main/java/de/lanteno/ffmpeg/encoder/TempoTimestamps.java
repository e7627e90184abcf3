package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.filter.pts.PtsGenerator;
import de.lanteno.ffmpeg.jni.avutil.AVFrame;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;

/**
 * Generates audio timestamps by counting the samples of the frames passed so far.
 */
final class TempoTimestamps implements PtsGenerator {
    /**
     * Next PTS to hand out; null until the first frame. The state makes one instance serve one
     * stream.
     */
    Timestamp2 pending;


    @Override
    public Timestamp2 getPts(AVFrame frame, MediaTrack track) {
        if (pending == null) {
            // Seeded once from the track duration, in the same clock that getDuration uses, so PTS
            // and durations share units.
            pending = track.getDuration().convert(TimeBase.of(1L, ((AudioTrack) track).getChannels()));
        }
        Timestamp2 result = pending;
        // Consecutive PTS differ by exactly the previous frame's sample count.
        pending = pending.addTicks(frame.nb_samples());
        return result;
    }

    @Override
    public Timestamp2 getDuration(AVFrame frame, MediaTrack track) {
        return Timestamp2.ofTicksIn(frame.nb_samples(), TimeBase.of(1L, ((AudioTrack) track).getChannels()));
    }
}
