/*
 * Toggles a marker at the playhead through the player host. When the host reports no current
 * marker, a new one is built at the current position and added. Otherwise the current marker is
 * removed, but only when the delete confirmation returns true.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.actions2.ToggleMarkerAction;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Action implementation (based on javax.swing.Action) to implement
 * "toggle marker" actions.
 */
public class ToggleMarkerActionImpl extends BasePlayerAction implements ToggleMarkerAction {


	@Inject
	public ToggleMarkerActionImpl(PlaybackController player) {
		super(player);
		putValue(SHORT_DESCRIPTION, Resources.getText("Player.Actions.ToggleMarker.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {
		
		Marker marker = host.getCurrentMarker();		
		if (marker == null) { 		
			host.addMarker(new MarkerBuilder(host.getCurrentPosition()).build());
		}
		else {
			// Declining the confirmation leaves the marker in place.
			if (PlayerActionFactory.confirmDelete(marker, host)) {
				host.removeMarker(marker);
			}
		}	
	}

}
