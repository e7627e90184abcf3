/*
 * A track whose getCodec is satisfied by getVideoTrack, which returns a DataCodec.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.DataCodec;

public interface VideoTrackEntry extends Track {

    DataCodec getVideoTrack();

    @Override
    default Codec2 getCodec() {
        return getVideoTrack();
    }
}
