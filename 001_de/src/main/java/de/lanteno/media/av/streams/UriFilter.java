/*
 * Compares with URI.equals; through StreamPredicates.uri the URI is non-null, and a stream with a
 * null URI never matches.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

import java.net.URI;

class UriFilter implements Predicate<Stream2> {
    final URI uri;

    UriFilter(URI trackUri) {
        uri = trackUri;
    }

    @Override
    public boolean apply(Stream2 s) {
        return uri.equals(s.getUri());
    }
}
