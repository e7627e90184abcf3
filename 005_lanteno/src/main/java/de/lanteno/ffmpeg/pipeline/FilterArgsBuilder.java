/*
 * Builds the argument string for the abuffer source filter. The time base comes from the input
 * params, while sample format, channel layout and sample rate come from the owning
 * AudioSinkFilter's properties. Each property falls back to the input's value when unset.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.params.AudioParams;

class FilterArgsBuilder implements ArgsProvider<AudioParams> {

    final AudioSinkFilter owner;

    FilterArgsBuilder(AudioSinkFilter owner) {
        this.owner = owner;
    }

    @Override
    public String getFilterName() {
        return "abuffer";
    }

    @Override
    public String buildArgs(AudioParams inputParams) {

        SampleFormat sampleFormat = owner.getSampleFormat().getOrDefault(inputParams.getSampleFormat());
        ChannelLayout channelLayout = owner.getChannelLayout().getOrDefault(inputParams.getChannelLayout());
        // Sample rate uses -1 as its unset marker instead of null, so it is checked by hand rather
        // than through getOrDefault.
        Integer sampleRate = owner.getSampleRate().get();
        if (sampleRate == -1) {
            sampleRate = inputParams.getSampleRate();
        }

        // The layout is passed as a hexadecimal channel mask; for example, a 1/48000 time base at
        // 48000 Hz starts the string with time_base=1/48000:sample_rate=48000, followed by the
        // format name and the mask.
        return String.format(
                "time_base=%d/%d:sample_rate=%d:sample_fmt=%s:channel_layout=0x%x",
                inputParams.getTimeBase().getNumerator(), inputParams.getTimeBase().getDenominator(),
                sampleRate,
                AVSampleFormat.fromSampleFormat(sampleFormat).get_sample_fmt_name(),
                ChannelLayout.toMask(channelLayout));
    }
}
