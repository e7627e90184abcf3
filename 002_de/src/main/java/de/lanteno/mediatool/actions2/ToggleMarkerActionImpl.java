package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation (based on javax.swing.Action) to implement
 * "toggle marker" actions.
 */
public class ToggleMarkerActionImpl extends AbstractPlayerAction implements ToggleMarkerAction {


	public ToggleMarkerActionImpl() {
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.ToggleMarker.Description"));
	}


	@Override
	public void actionPerformed(ActionEvent actionevent) {
		
		// The current marker is always null during playback, so this adds a marker then.
		Marker2 marker = player.getCurrentMarker();		
		if (marker == null) { 		
			player.addMarker(new MarkerBuilder(player.getPosition()).build());
		}
		else {
			// The marker is removed only after the user confirms.
			if (PlayerActionFactory.confirmMarkerDeletion(marker, player)) {
				player.removeMarker(marker);
			}
		}	
	}

}
