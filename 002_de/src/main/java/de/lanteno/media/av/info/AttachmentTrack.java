/*
 * Attachment track whose generic codec is whatever getData reports, through the default getCodec.
 */
package de.lanteno.media.av.info;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.DataCodec;

public interface AttachmentTrack extends MediaTrack {

    DataCodec getData();

    @Override
    default Codec getCodec() {
        return getData();
    }
}
