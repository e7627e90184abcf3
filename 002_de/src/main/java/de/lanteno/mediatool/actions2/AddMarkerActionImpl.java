/*
 * Adds a marker at the player's current position each time the action fires. The name and the
 * tooltip both come from the same resource key.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

/**
 * Action implementation (based on javax.swing.Action) to add markers.
 */
public class AddMarkerActionImpl extends AbstractPlayerAction implements AddMarkerAction {
	

	public AddMarkerActionImpl( ) {
		putValue(NAME, Resources.getString("Player.Actions.AddMarker"));
		putValue(SHORT_DESCRIPTION, Resources.getString("Player.Actions.AddMarker"));
	}
	

	@Override
	public void actionPerformed(ActionEvent actionevent) {
		// Only the start is set on the builder.
		player.addMarker(new MarkerBuilder(player.getPosition()).build());
	}
	

}
