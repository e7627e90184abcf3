/*
 * A player action that removes the player's current marker after the user confirms. It reports
 * itself enabled only when the base action is enabled and a current marker exists.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.Action;

public class ClearMarkerActionImpl extends BasePlayerAction implements ClearMarkerAction {

	@Inject
	public ClearMarkerActionImpl(PlaybackController player) {
		super(player);
		putValue(Action.NAME, Resources.getText("Player.Actions.DeleteMarker"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getText("Player.Actions.DeleteMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Read once so that the marker confirmed is the marker removed.
		Marker m = host.getCurrentMarker();
		if(PlayerActionFactory.confirmDelete(m, host)) {
			host.removeMarker(m);
		}
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && host.hasCurrentMarker();
	}
}
