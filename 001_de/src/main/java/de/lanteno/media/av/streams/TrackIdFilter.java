/*
 * Matches streams whose track id equals the one given at construction; a null stream throws.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class TrackIdFilter implements Predicate<Stream2> {
    final int trackId;

    TrackIdFilter(int id) {
        trackId = id;
    }

    @Override
    public boolean apply(Stream2 s) {
        return trackId == s.getTrackId();
    }
}
