/*
 * Matches only the first VideoStream it sees, because the assignment sets found; after that, every
 * call on this instance returns false.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class FirstVideoFilter implements Predicate<Stream2> {
    boolean found;

    FirstVideoFilter() {
        // empty
    }

    @Override
    public boolean apply(Stream2 s) {
        return !found && s instanceof VideoStream && (found = true);
    }
}
