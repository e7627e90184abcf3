package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

/**
 * Stateful: matches only the first audio track it is applied to.
 */
final class FirstAudioPredicate implements Predicate<MediaTrack> {

    boolean seen;


    public boolean matches(MediaTrack track) {
        // Non-audio tracks leave the flag unset, so a later first audio still matches.
        if (!seen && track instanceof AudioTrack) {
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
