package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

/**
 * Stateful: matches only the first video track it is applied to.
 */
final class FirstVideoPredicate implements Predicate<MediaTrack> {

    boolean seen;


    public boolean matches(MediaTrack track) {
        // Non-video tracks leave the flag unset, so a later first video still matches.
        if (!seen && track instanceof VideoTrack) {
            seen = true;
            return true;
        }
        return false;
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }


}
