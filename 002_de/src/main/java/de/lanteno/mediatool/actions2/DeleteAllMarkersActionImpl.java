/*
 * Swing action that removes every marker from the player. It is enabled only while a controller is
 * set and that controller reports markers.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteAllMarkersActionImpl
		extends AbstractPlayerAction
		implements DeleteAllMarkersAction {

	public DeleteAllMarkersActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.DeleteAllMarkers"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.DeleteAllMarkers"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		player.removeAllMarkers();
	}

	@Override
	public boolean isEnabled() {
		// The super check comes first, so hasMarkers is never called on a null controller.
		return super.isEnabled() && player.hasMarkers();
	}
}
