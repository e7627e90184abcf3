/*
 * Function mapping a track to its URI by calling getUri; a null track throws.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Function;

import java.net.URI;

final class UriExtractor implements Function<MediaTrack, URI> {

    public URI extractUri(MediaTrack track) {
        return track.getUri();
    }

    @Override
    public URI apply(final MediaTrack input) {
        return extractUri(input);
    }


}
