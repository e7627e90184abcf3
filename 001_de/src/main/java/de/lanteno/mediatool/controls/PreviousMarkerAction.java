/*
 * Seeks the player to the nearest known point before the current position, or to the start when
 * none exists. It gathers the marker starts, the offset marker ends, and the in and out points
 * that lie strictly earlier. These are sorted ascending and the last one is taken.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedList;

import javax.inject.Inject;

@SuppressWarnings("serial")
class PreviousMarkerAction extends BasePlayerAction {

	@Inject
	public PreviousMarkerAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.PreviousKnownPoint.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		TimeValue target, current = host.getCurrentPosition();

		logger.debug( "previous marker, cur pos: {}", current );

		LinkedList<TimeValue> candidates = new LinkedList<TimeValue>();

		for ( Marker m : host.getMarkers() ) {
			TimeValue t = m.getTimestamp();

			if ( t.isLessThan( current ) ) {
				candidates.add( t );
			}

			// Unlike the forward search, the start and the offset end of each marker are tested
			// independently, so both can be added.
			t = m.getEnd().minus(clipOffset());

			// Example: at 12s, a marker from 4s to 8s with a 40ms offset adds 4s and 7.96s. 7.96s
			// is chosen if nothing lies between it and 12s.
			if ( m.getDuration().isGreaterThan( TimeValue.ZERO ) && t.isLessThan( current ) ) {
				candidates.add( t );
			}
		}

		target = host.getInPoint();

		if ( target != null && target.isLessThan( current ) ) {
			candidates.add( target );
		}

		target = host.getOutPoint();

		if ( target != null && target.isLessThan( current ) ) {
			candidates.add( target );
		}

		logger.debug( "candidates {}", candidates );

		if ( !candidates.isEmpty() ) {
			Collections.sort( candidates );
			// After the ascending sort, the last element is the closest earlier point.
			target = candidates.getLast();

			logger.debug( "seeking to {}", target );
			host.seek( target );

		} else {
			logger.debug( "seeking to begin" );
			host.seekToStart();
		}
	}

	private TimeValue clipOffset() {
		VideoStream s = host.getVideoStream();
		// Same rule as the forward action: the offset applies only to fixed-rate video.
		return s != null && s.isFixedFrameRate() ? host.getMediaOffset() : TimeValue.ZERO;
	}
}
