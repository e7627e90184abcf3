package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

/**
 * Removes the subclip of the current in and out points, if there is one.
 */
@SuppressWarnings("serial")
class ClearSubclipAction extends BasePlayerAction {

	@Inject
	public ClearSubclipAction(PlaybackController player) {
		super(player);
		setLabel(Resources.getText("Player.Actions.ClearSubclip"));
		setDescription(Resources.getText("Player.Actions.ClearSubclip"));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Marker subclip = host.findSubclip();
		if (subclip != null) {
			host.removeMarker(subclip);
		}
	}
}
