package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Removes the current marker, if there is one.
 */
@SuppressWarnings("serial")
class ClearMarkerAction extends BasePlayerAction {

	@Inject
	public ClearMarkerAction(PlaybackController player) {
		super(player);
		setLabel(Resources.getText("Player.Actions.ClearMarker"));
		setDescription(Resources.getText("Player.Actions.ClearMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Marker current = host.getCurrentMarker();
		if (current != null) {
			host.removeMarker(current);
		}
	}
}
