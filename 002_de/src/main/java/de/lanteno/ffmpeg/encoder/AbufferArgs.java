/*
 * Builds the argument string for an abuffer filter source from an audio track, as colon-separated
 * key=value pairs: the track's time base, sample rate, sample format name and channel mask.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.media.av.info.AudioTrack;

final class AbufferArgs implements FilterArgs<AudioTrack> {
    @Override
    public String getName() {
        return "abuffer";
    }

    @Override
    public String getArgs(AudioTrack outputStream) {
        // The mask is printed in hex after a literal 0x, so a 1/48000 time base at 48000 Hz with
        // mask 3 yields time_base=1/48000:sample_rate=48000:sample_fmt=…:channel_layout=0x3.
        return String.format(
                "time_base=%d/%d:sample_rate=%d:sample_fmt=%s:channel_layout=0x%x",
                outputStream.getMetadata().getNum(),
                outputStream.getMetadata().getDen(),
                outputStream.getSampleRate(),
                AVSampleFormat.fromSampleFormat(outputStream.getSampleFormat()).get_sample_fmt_name(),
                outputStream.getChannelLayout().getChannelMask()
                );
    }

}
