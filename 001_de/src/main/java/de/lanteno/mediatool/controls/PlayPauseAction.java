/*
 * Toggles playback so that one control serves both purposes. It plays when the player is ready,
 * pauses when it is playing, and ignores the trigger in every other state.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.PlayerState;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

@SuppressWarnings( "serial" )
class PlayPauseAction extends BasePlayerAction {

	@Inject
	public PlayPauseAction( PlaybackController player ) {
		super( player );
		setDescription( Resources.getText( "Player.Actions.PlayOrPause.Description" ) );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		if ( host.isInState( PlayerState.READY ) ) {
			host.play();
		} else if ( host.isInState( PlayerState.PLAYING ) ) {
			host.pause();
		}
	}
}
