/*
 * Audio sink for the atempo filter that rewrites the output stream description so its duration and
 * start time are scaled by the inverse of the tempo factor.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.pipeline.AudioSinkFilter;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;

final class TempoFilter extends AudioSinkFilter {
    final float factor;

    TempoFilter(float factor) {
        this.factor = factor;
    }

    @Override
    protected AudioStream createOutputStream(AudioStream input) {
        AudioStream result = super.createOutputStream(input);
        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.fromStream(result);
        // duration is factor times smaller because the stream is played faster
        builder.setDuration(builder.getDuration().scale(1f / factor).convertTo(builder.getTimeBase()));
        // The start time is set from the input stream's duration, scaled by the same 1/factor.
        builder.setStartTime(input.getDuration().scale(1f / factor).convertTo(builder.getTimeBase())).build();
        return builder.buildAudioStream();
    }

    @Override
    protected Stream2 transformStream(Stream2 track) {
        return createOutputStream((AudioStream) track);
    }

}
