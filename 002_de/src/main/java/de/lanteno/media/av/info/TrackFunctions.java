/*
 * Factory for track functions; uriFunction maps each track to its getUri value.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Function;

import java.net.URI;

public class TrackFunctions {

    public static Function<MediaTrack, URI> uriFunction() {
        return new UriExtractor();
    }
}
