package de.lanteno.media.av.stream;

import de.lanteno.media.av.AudioCodec;
import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.MediaFormat;
import de.lanteno.media.av.SampleFormat;

public interface Picture extends Track {

    AudioCodec getAudioCodec();

    int getSampleRate();

    SampleFormat getSampleFormat();

    MediaFormat getChannelLayout();

    int getFramesPerPacket();

    int getSampleSize();

    String getLanguage();

    /**
     * A picture reports its audio codec as its codec, so getCodec and getAudioCodec return the
     * same object.
     */
    @Override
    default Codec2 getCodec() {
        return getAudioCodec();
    }

}
