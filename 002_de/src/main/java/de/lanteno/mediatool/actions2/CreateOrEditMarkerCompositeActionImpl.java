/*
 * Composite marker action that adds a marker when the player has no current marker and otherwise
 * edits the current one. It passes the event to members registered under AddMarkerAction and
 * EditMarkerBinding.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CreateOrEditMarkerCompositeActionImpl
		extends CompositePlayerAction
		implements CreateOrEditMarkerCompositeAction {

	public CreateOrEditMarkerCompositeActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.CreateOrEditMarker"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.CreateOrEditMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// If the chosen member was never registered, getRegistered throws
		// IllegalArgumentException.
		if(player.getCurrentMarker() == null) {
			getRegistered(AddMarkerAction.class).actionPerformed(e);
		}
		else {
			getRegistered(EditMarkerBinding.class).actionPerformed(e);
		}
	}
}
