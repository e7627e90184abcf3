/*
 * Plays the span between the in and out points when the player is ready or already playing, and
 * does nothing in any other state.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeRange;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings("serial")
class PlayInToOutAction extends BasePlayerAction {

	@Inject
	public PlayInToOutAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.PlayIn2Out.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		if ( host.isInState( PlayerState.READY ) || host.isInState( PlayerState.PLAYING ) ) {
			// A missing in point means zero; a missing out point means the container duration.
			TimeValue start = host.getInPoint() != null ? host.getInPoint() : TimeValue.ZERO;
			TimeValue end = host.getOutPoint() != null ? host.getOutPoint() : host.getMediaFormat().getDuration();

			// offset end to length
			end = end.minus(start);

			// The range is built from a start and a length, not from an end. Example: in at 2s and
			// out at 7s give start 2s with length 5s.
			host.playRange( TimeRange.of(start, end) );
		}
	}
}
