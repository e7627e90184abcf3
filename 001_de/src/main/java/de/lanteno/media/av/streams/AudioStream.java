/*
 * Exposes an audio stream's sample rate, sample format, channel layout and packet framing, and
 * reports its StreamCodec as the generic codec type of Stream2.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;

public interface AudioStream extends Stream2 {
    StreamCodec getStreamCodec();

    int getSampleRate();

    SampleFormat getSampleFormat();

    ChannelLayout getChannelLayout();

    int getNumFramesPerPacket();

    int getBitsPerSample();

    @Override
    default Codec2 getCodecType() {
        return getStreamCodec();
    }
}
