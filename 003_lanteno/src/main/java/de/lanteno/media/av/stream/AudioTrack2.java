/*
 * An audio track whose getCodec is satisfied by getAudioFormat, which returns a SubtitleCodec.
 */
package de.lanteno.media.av.stream;

import de.lanteno.media.av.Codec2;
import de.lanteno.media.av.SubtitleCodec;

public interface AudioTrack2 extends Track {

    SubtitleCodec getAudioFormat();

    @Override
    default Codec2 getCodec() {
        return getAudioFormat();
    }
}
