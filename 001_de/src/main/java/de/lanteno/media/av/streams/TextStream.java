package de.lanteno.media.av.streams;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.TextCodec;

/**
 * getCodecType forwards to getTextCodec, so only that needs implementing.
 */
public interface TextStream extends Stream2 {
    public TextCodec getTextCodec();

    @Override
    default Codec2 getCodecType() {
        return getTextCodec();
    }
}
