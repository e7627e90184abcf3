/*
 * Makes build() return a SubtitleStreamImpl, so tracks built here report MediaType.SUBTITLE and
 * are validated during construction.
 */
package de.lanteno.media.av.g.builder;

import de.lanteno.media.av.info.AttachmentTrackInfo;
import de.lanteno.media.av.info.MediaTrack;

public class SubtitleStreamBuilder extends StreamBuilder<SubtitleStreamBuilder>
{
    public AttachmentTrackInfo buildSubtitleStream()
    {
        return new SubtitleStreamImpl( this );
    }

    @Override
    public MediaTrack build()
    {
        return buildSubtitleStream();
    }
}
