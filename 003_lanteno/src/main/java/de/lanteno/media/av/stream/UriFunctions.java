/*
 * Provides a Guava Function that maps a track to its URI, for transforming track collections; a
 * null track throws NullPointerException.
 */
package de.lanteno.media.av.stream;

import com.google.common.base.Function;

import java.net.URI;

public class UriFunctions {
    public static Function<Track, URI> uriFunction() {
        return new Function<Track, URI>() {
            @Override
            public URI apply(Track input) {
                return input.getUri();
            }
        };
    }
}
