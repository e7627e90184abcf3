/*
 * A text stream whose SubtitleCodec serves as its generic codec type.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.SubtitleCodec;

public interface TextStream extends Stream2 {
    public SubtitleCodec getTextCodec();

    @Override
    default Codec2 getCodecType() {
        return getTextCodec();
    }
}
