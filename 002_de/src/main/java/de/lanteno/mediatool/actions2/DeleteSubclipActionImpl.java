package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteSubclipActionImpl
		extends AbstractPlayerAction
		implements DeleteSubclipAction {

	public DeleteSubclipActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.DeleteSubclip"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.DeleteSubclip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Marker2 m = player.findSubclip();
		// isEnabled does not check for a subclip, so a missing subclip is handled here by doing
		// nothing.
		if(m != null) {
			if(PlayerActionFactory.confirmMarkerDeletion(m, player)) {
				player.removeMarker(m);
			}
		}
	}
}
