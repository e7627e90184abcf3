/*
 * Matches only the first AudioStream it sees, because the assignment sets found; after that, every
 * call on this instance returns false.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class FirstAudioFilter implements Predicate<Stream2> {
    boolean found;

    FirstAudioFilter() {
        // empty
    }

    @Override
    public boolean apply(Stream2 s) {
        return !found && s instanceof AudioStream && (found = true);
    }
}
