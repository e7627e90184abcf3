/*
 * Composite that edits the player's current marker. When there is none, it first runs the
 * AddMarkerAction member, then passes the event to the EditMarkerBinding member.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditMarkerCompositeActionImpl
		extends CompositePlayerAction
		implements EditMarkerCompositeAction {

	public EditMarkerCompositeActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.EditMarker"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.EditMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Checks with hasCurrentMarker here, but the test below uses getCurrentMarker, evaluated
		// after any add.
		if(player.hasCurrentMarker() == false) {
			getRegistered(AddMarkerAction.class).actionPerformed(e);
		}

		// just check if we now have a selected marker or not.
		if(player.getCurrentMarker() == null) {
			log.warn("No selected marker after create. Aborting edit.");
			return;
		}

		getRegistered(EditMarkerBinding.class).actionPerformed(e);
		
	}
}
