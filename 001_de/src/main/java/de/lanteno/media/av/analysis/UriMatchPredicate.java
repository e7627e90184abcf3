/*
 * Guava predicate that accepts packets whose stream URI equals the given URI.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Predicate;

import java.net.URI;

class UriMatchPredicate implements Predicate<Packet> {

    final URI uri;

    UriMatchPredicate(URI uri) {
        this.uri = uri;
    }

    @Override
    public boolean apply(Packet input) {
        return matchesUri(input);
    }

    public boolean matchesUri(Packet input) {
        return input.getStream().getUri().equals(uri);
    }
}
