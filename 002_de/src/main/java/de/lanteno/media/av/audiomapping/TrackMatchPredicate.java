/*
 * Binds one input buffer and accepts a mapped track when that track's channels name the buffer's
 * source track index; AudioMapper builds one per dispatched buffer to choose which tracks receive
 * it.
 */
package de.lanteno.media.av.audiomapping;

import com.google.common.base.Predicate;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;

class TrackMatchPredicate implements Predicate<MappedTrack> {
    @SuppressWarnings ( "synthetic-access" )
    final AudioMapper tracks;
	protected final MediaBuffer in;

	TrackMatchPredicate(final AudioMapper tracks, final MediaBuffer in) {
        this.tracks = tracks;
		this.in = in;
    }

    @Override
    public boolean apply(final MappedTrack input) {
        return input.acceptsStream( this.in.get( MediaTrack.class ) );
    }
}
