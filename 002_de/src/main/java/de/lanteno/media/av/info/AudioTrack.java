/*
 * Audio view of a track, giving channel count, channel layout, sample format and sample rate.
 * getCodec defaults to the audio codec, so generic callers see the audio codec too.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.codec.AudioCodec;
import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.SampleFormat;

public interface AudioTrack extends MediaTrack {

    AudioCodec getAudioCodec();

    int getChannels();

    ChannelLayout getChannelLayout();

    SampleFormat getSampleFormat();

    public int getSampleRate();

    @Override
    default Codec getCodec() {
        return getAudioCodec();
    }
}
