/*
 * Accepts tracks that implement VideoTrack, whatever getMediaType says; instanceof makes null
 * yield false.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

final class VideoPredicate implements Predicate<MediaTrack> {

    public boolean matches(final MediaTrack track) {
        return track instanceof VideoTrack;
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }


}
