/*
 * A data stream whose DataCodec serves as its generic codec type.
 */
package de.lanteno.media.av.streams;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DataCodec;

public interface MetaStream extends Stream2 {
    public DataCodec getDataCodec();

    @Override
    default Codec2 getCodecType() {
        return getDataCodec();
    }
}
