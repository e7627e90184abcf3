package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteMarkerActionImpl extends AbstractPlayerAction implements DeleteMarkerAction {

	public DeleteMarkerActionImpl() {
		putValue(Action.NAME, Resources.getString("Player.Actions.DeleteMarker"));
		putValue(Action.SHORT_DESCRIPTION, Resources.getString("Player.Actions.DeleteMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// isEnabled requires a current marker. confirmMarkerDeletion reads its title, so the
		// marker must not be null here.
		Marker2 m = player.getCurrentMarker();
		if(PlayerActionFactory.confirmMarkerDeletion(m, player)) {
			player.removeMarker(m);
		}
	}

	@Override
	public boolean isEnabled() {
		return super.isEnabled() && player.hasCurrentMarker();
	}
}
