/*
 * Flips the player between infinite repeat and a repeat count of zero.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.MediaPlayer;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ToggleLoopModeActionImpl extends AbstractPlayerAction implements ToggleLoopModeAction {


	public ToggleLoopModeActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ToggleLoopMode.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {

		// Any count other than INFINITE_REPEAT, whether zero or finite, switches to infinite. Only
		// infinite switches back to zero.
		long repeatCount = player.getRepeatCount() ==  MediaPlayer.INFINITE_REPEAT ? 0 : MediaPlayer.INFINITE_REPEAT;
		log.debug("Toggling loop mode. Repeat count now {}", repeatCount);	
		
		player.setRepeatCount(repeatCount);
	}
	
}
