/*
 * Guava predicate that accepts a track only when it is non-null and reports the AUDIO media type.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MediaType;

final class AudioPredicate implements Predicate<MediaTrack> {

    public boolean matches(MediaTrack track) {
        // A null track yields false here instead of throwing.
        return track != null && MediaType.AUDIO == track.getMediaType();
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }


}
