/*
 * Factory for stream functions; uris returns a new StreamUriFunction on each call.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Function;

import java.net.URI;

public class UriFunctions {

    public static Function<Stream2, URI> uris() {
        return new StreamUriFunction();
    }
}
