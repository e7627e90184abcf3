/*
 * Starts playback only from the ready state. When fired by a toggle button it acts only on
 * selection, so deselecting the button never pauses.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.PlayerState;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.JToggleButton;

@SuppressWarnings( "serial" )
class PlayOnSelectAction extends BasePlayerAction {

	@Inject
	public PlayOnSelectAction( PlaybackController player ) {
		super( player );
	}

	@Override
	public void actionPerformed( ActionEvent event ) {
		// Sources other than toggle buttons go straight to the state check.
		if ( event.getSource() instanceof JToggleButton ) {
			if ( !( (JToggleButton) event.getSource() ).isSelected() ) {
				return;
			}
		}

		if ( host.isInState( PlayerState.READY ) ) {
			host.play();
		}
	}
}
