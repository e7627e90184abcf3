/*
 * Encoder tied to an ffmpeg CodecId. The id's codec, cast to VideoCodec, and the label "ffmpeg
 * libavcodec" go to the base class, and getCodec returns the stored id itself.
 */
package de.lanteno.ffmpeg;

import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.EncoderFilter;
import de.lanteno.media.av.VideoCodec;

import java.util.List;

public class FfmpegEncoder extends Encoder implements NativeLibrary {

    private final CodecId codec;

    protected FfmpegEncoder(CodecId codec, String identifier, List<EncoderFilter> filters, boolean commentsInStream) {
        super((VideoCodec) codec.getCodec(), "ffmpeg libavcodec", identifier, filters, commentsInStream);

        this.codec = codec;
    }

    @Override
    public CodecId getCodec() {
        return codec;
    }

}
