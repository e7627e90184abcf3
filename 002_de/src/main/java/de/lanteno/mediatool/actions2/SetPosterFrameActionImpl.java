/*
 * Delegates to the player's setPosterFrame, which stores the current position and saves the
 * metadata. Unlike the other actions here, it implements no bound action interface.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

public class SetPosterFrameActionImpl extends AbstractPlayerAction {

	
	public SetPosterFrameActionImpl( ) {
		putValue(NAME, Resources.getString("Player.Actions.SetPosterFrame"));
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.SetPosterFrame.Description"));
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		player.setPosterFrame(); 
	}
	
}
