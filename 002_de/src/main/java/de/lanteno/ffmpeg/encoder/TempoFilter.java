package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;

/**
 * Audio filter whose output track duration is rescaled by the tempo factor.
 */
final class TempoFilter extends AudioSinkFilter {
    final float factor;

    TempoFilter(float factor) {
        this.factor = factor;
    }

    @Override
    protected AudioTrack buildStream(AudioTrack input) {
        AudioTrack result = super.buildStream(input);
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.from(result);
        // duration is factor times smaller because the stream is played faster
        builder.setDuration(builder.getDuration().scale(1f / factor).convert(builder.getTimeBase()));
        builder.setStartTime(input.getDuration().scale(1f / factor).convert(builder.getTimeBase())).build();
        return builder.build();
    }

    @Override
    protected MediaTrack adaptStream(MediaTrack track) {
        // The cast requires an audio track.
        return buildStream((AudioTrack) track);
    }

}
