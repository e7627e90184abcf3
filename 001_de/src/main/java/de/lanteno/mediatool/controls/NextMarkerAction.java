/*
 * Seeks the player to the nearest known point after the current position, or to the end when there
 * is none. Candidates are marker starts, marker ends moved back by the clip offset, and the in and
 * out points. Only points strictly later than the position are collected; the list is then sorted
 * and its first entry taken.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

@SuppressWarnings("serial")
class NextMarkerAction extends BasePlayerAction {

	@Inject
	public NextMarkerAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.NextKnownPoint.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		TimeValue current = host.getCurrentPosition();

		logger.debug( "next known point, cur pos: {}", current );

		List<TimeValue> candidates = new ArrayList<TimeValue>();

		for ( Marker m : host.getMarkers() ) {
			TimeValue t = m.getTimestamp();

			logger.debug( "checking marker at pos: {}", t );

			// A marker that starts ahead of the position counts only by its start. Its end is
			// looked at only when the start is at or before the position.
			if ( t.isGreaterThan( current ) ) {
				candidates.add(t);
			} else {
				// The end is shifted back by the offset, one frame for fixed-rate video (its last
				// frame), else zero.
				t = m.getEnd().minus(clipOffset());

				// Zero-length markers add nothing here. Example: at 12s, a marker ending at 14s
				// with a 40ms offset adds 13.96s.
				if ( m.getDuration().isGreaterThan( TimeValue.ZERO ) && t.isGreaterThan( current ) ) {
					candidates.add(t);
				}
			}
		}

		TimeValue point = host.getInPoint();

		// Null in or out points are skipped. A point equal to the position is not later than it,
		// so standing on a point moves past it.
		if ( point != null && point.isGreaterThan( current ) ) {
			candidates.add(point);
		}

		point = host.getOutPoint();

		if ( point != null && point.isGreaterThan( current ) ) {
			candidates.add(point);
		}

		logger.debug( "candidates {}", candidates );

		// The earliest candidate wins. With none, seekToEnd is called.
		if ( !candidates.isEmpty() ) {
			Collections.sort( candidates );
			point = candidates.get( 0 );
			logger.debug( "seeking to {}", point );
			host.seek( point );
		} else {
			logger.debug( "seeking to end" );
			host.seekToEnd();
		}
	}

	private TimeValue clipOffset() {
		VideoStream s = host.getVideoStream();

		// The media offset applies only when a video stream exists and has a fixed frame rate.
		// Audio-only and variable-rate media use zero.
		return s != null && s.isFixedFrameRate() ? host.getMediaOffset() : TimeValue.ZERO;
	}
}
