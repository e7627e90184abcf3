/*
 * Function turning each URI into a hasUri predicate, which hasAnyUri uses to build its OR.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.net.URI;

final class UriToPredicate implements Function<URI, Predicate<? super MediaTrack>> {

    public Predicate<? super MediaTrack> toPredicate(final URI uri) {
        // A null URI throws NullPointerException through the precondition in hasUri.
        return TrackPredicates.hasUri(uri);
    }


    @Override
    public Predicate<? super MediaTrack> apply(final URI input) {
        return toPredicate(input);
    }


}
