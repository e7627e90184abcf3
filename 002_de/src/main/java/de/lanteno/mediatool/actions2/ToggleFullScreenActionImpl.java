/*
 * Toggles full-screen mode on the player's video renderer. Only a GLVideoCanvas renderer is
 * affected.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.player.PlaybackController;
import de.lanteno.media.player.osx.GLVideoCanvas;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class ToggleFullScreenActionImpl extends AbstractPlayerAction implements ToggleFullScreenAction {


	public ToggleFullScreenActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ToggleFullScreen.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {

		PlaybackController renderer = player.getVideoRenderer();
		
		// The instanceof test is false for null, so a missing renderer or any other renderer type
		// makes the action do nothing.
		if (renderer instanceof GLVideoCanvas) {
			
			((GLVideoCanvas) renderer).toggleFullScreen();
			
		}
	}
	
}
