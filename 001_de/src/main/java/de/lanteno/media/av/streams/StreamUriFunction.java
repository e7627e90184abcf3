/*
 * Returned by UriFunctions.uris; maps each stream to its URI.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Function;

import java.net.URI;

class StreamUriFunction implements Function<Stream2, URI> {
    StreamUriFunction() {
        // empty
    }

    @Override
    public URI apply(Stream2 s) {
        return s.getUri();
    }
}
