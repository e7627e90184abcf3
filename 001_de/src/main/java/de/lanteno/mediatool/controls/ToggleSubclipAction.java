package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Removes the subclip of the current in and out points, or creates it when there is none.
 */
@SuppressWarnings("serial")
class ToggleSubclipAction extends BasePlayerAction {

	@Inject
	public ToggleSubclipAction(PlaybackController player) {
		super(player);
		setLabel(Resources.getText("Player.Actions.ToggleSubclip"));
		setDescription(Resources.getText("Player.Actions.ToggleSubclip"));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Marker subclip = host.findSubclip();
		if (subclip != null) {
			host.removeMarker(subclip);
		} else {
			subclip = host.createSubclip();
			// createSubclip may return null; then nothing is added.
			if (subclip != null) {
				host.addMarker(subclip);
			}
		}
	}
}
