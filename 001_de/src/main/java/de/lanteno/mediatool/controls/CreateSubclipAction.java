/*
 * Action that asks the host to build a subclip marker from its in and out points and adds that
 * marker to the host.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class CreateSubclipAction extends BasePlayerAction {

	@Inject
	public CreateSubclipAction(PlaybackController context) {
		super(context);
		setName(Resources.getText("Player.Actions.CreateSubclip"));
		setDescription(Resources.getText("Player.Actions.CreateSubclip"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Marker subclip = host.createSubclip();
		// createSubclip may return null; nothing is added then.
		if (subclip != null) {
			host.addMarker(subclip);
		}
	}


	@Override
	public boolean isEnabled() {
		// Enabled only when both the in point and the out point are set, on top of the base
		// class's own conditions.
		return super.isEnabled() && (host.getInPoint() != null) && (host.getOutPoint() != null);
	}

}
