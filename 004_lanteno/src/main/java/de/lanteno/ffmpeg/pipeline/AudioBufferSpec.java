/*
 * Supplies the name and argument string of FFmpeg's abuffer source filter, built from an audio
 * stream's time base, sample rate, sample format name and channel-layout mask.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.media.av.ChannelLayout;
import de.lanteno.media.av.stream.AudioStreamInfo;

/**
 * Audio specification for filters expecting audio frames as input.
 *
 */
class AudioBufferSpec implements FilterSpec<AudioStreamInfo> {

    @Override
    public String getFilterName() {
        return "abuffer";
    }

    @Override
    public String describe(AudioStreamInfo astream) {
        // Builds a colon-separated key=value list with the layout printed as a hex mask; for
        // example a 1/48000 time base, 48000 Hz, format name fltp and a mask of 3 give
        // "time_base=1/48000:sample_rate=48000:sample_fmt=fltp:channel_layout=0x3".
        return String.format("time_base=%d/%d"
                + ":sample_rate=%d:sample_fmt=%s"
                + ":channel_layout=0x%x",
                astream.getTimebase().getNumerator(), astream.getTimebase().getDenominator(),
                astream.getSampleRate(),
                AVSampleFormat.fromSampleFormat(
                        astream.getSampleFormat())
                    .get_sample_fmt_name(),
                ChannelLayout.toMask(astream.getChannelLayout()));
    }

}
