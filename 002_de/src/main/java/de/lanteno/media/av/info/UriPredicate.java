/*
 * Predicate matching the tracks whose URI equals the one given at construction.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

import java.net.URI;

final class UriPredicate implements Predicate<MediaTrack> {

    final URI uri;


    UriPredicate(final URI uri) {
        this.uri = uri;
    }


    public boolean matches(final MediaTrack track) {
        // Calling equals on the stored non-null URI means a track with a null URI simply does not
        // match.
        return uri.equals(track.getUri());
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }


}
