package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.streams.AudioStream;

/**
 * Creates connect arguments for an audio source. Example: time_base=1/96000:sample_rate=44100:sample_fmt=s16:channel_layout=0x3
 */
class AudioSourceArgs implements FilterConfig<AudioStream> {

        @Override
        public String getName() {
            return "abuffer";
        }

    @Override
    public String getArguments(AudioStream stream) {
        // The layout mask is written in hex with a 0x prefix, so mask 3 becomes
        // channel_layout=0x3. sample_rate is taken from getSampleRate().
        return String.format("time_base=%d/%d:sample_rate=%d:sample_fmt=%s:channel_layout=0x%x",
            stream.getTimeBase().getNumerator(),
            stream.getTimeBase().getDenominator(),
            stream.getSampleRate(),
            AVSampleFormat.fromSampleFormat(stream.getSampleFormat()).get_sample_fmt_name(),
            ChannelLayout.toMask(stream.getChannelLayout()));
    }
}
