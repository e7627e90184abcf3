package de.lanteno.mediatool.controls;

import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerBuilder;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Removes the current marker, or adds a marker at the playhead when there is none.
 */
@SuppressWarnings("serial")
class ToggleMarkerAction extends BasePlayerAction {

	@Inject
	public ToggleMarkerAction(PlaybackController player) {
		super(player);
		setLabel(Resources.getText("Player.Actions.ToggleMarker"));
		setDescription(Resources.getText("Player.Actions.ToggleMarker"));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Marker current = host.getCurrentMarker();
		if (current != null) {
			host.removeMarker(current);
		} else {
			TimeValue position = host.getCurrentPosition();
			host.addMarker(new MarkerBuilder(position).build());
		}
	}
}
