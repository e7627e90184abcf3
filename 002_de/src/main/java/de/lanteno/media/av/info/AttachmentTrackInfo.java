/*
 * Track variant whose generic getCodec defaults to the SubtitleCodec that getAttachment returns.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.SubtitleCodec;

public interface AttachmentTrackInfo extends MediaTrack {

    SubtitleCodec getAttachment();

    @Override
    default Codec getCodec() {
        return getAttachment();
    }
}
