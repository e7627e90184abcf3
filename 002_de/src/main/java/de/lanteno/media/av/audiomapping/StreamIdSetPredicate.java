/*
 * Accepts a track when its index is in the stored set of stream ids; {1, 3} accepts tracks 1 and 3
 * and rejects track 0.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Predicate;

import de.lanteno.media.av.info.MediaTrack;

import java.util.Set;

final class StreamIdSetPredicate implements Predicate< MediaTrack > {
    final Set< Integer > streamIds;

    StreamIdSetPredicate(final Set< Integer > streamIds) {
        this.streamIds = streamIds;
    }

    @Override
    public boolean apply(final MediaTrack input) {
        return this.streamIds.contains( Integer.valueOf( input.getIndex() ) );
    }
}
