/*
 * StreamImpl fixed to MediaType.SUBTITLE, with validate() run right after the superclass
 * constructor has copied the builder's values.
 */
package de.lanteno.media.av.g.builder;

import de.lanteno.media.codec.Codec;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.SubtitleCodec;
import de.lanteno.media.av.info.AttachmentTrackInfo;

public class SubtitleStreamImpl extends StreamImpl implements AttachmentTrackInfo
{
    SubtitleStreamImpl( SubtitleStreamBuilder builder )
    {
        super( builder, MediaType.SUBTITLE );
        validate();
    }

    @Override
    public SubtitleCodec getAttachment()
    {
        // The stored codec is cast, so a builder codec of another type makes both this and
        // getCodec throw ClassCastException; null passes through.
        return (SubtitleCodec) super.getCodec();
    }

    @Override
    public String toString()
    {
        return "SubtitleStream[" + describe() + "]";
    }

    @Override
    public Codec getCodec()
    {
        return getAttachment();
    }
}
