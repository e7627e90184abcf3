/*
 * Predicate matching the tracks whose getIndex equals the index fixed at construction.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

final class IndexPredicate implements Predicate<MediaTrack> {

    final int index;


    IndexPredicate(final int i) {
        index = i;
    }


    public boolean matches(final MediaTrack track) {
        // A null track throws NullPointerException here, while AudioPredicate returns false.
        return index == track.getIndex();
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }

}
