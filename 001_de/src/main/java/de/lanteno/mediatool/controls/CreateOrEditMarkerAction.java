/*
 * Composite action that either adds a marker, when the host has no current marker, or edits the
 * current one; a single call never does both.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class CreateOrEditMarkerAction extends CompositePlayerAction {

	@Inject
	public CreateOrEditMarkerAction(PlaybackController context) {
		super(context);
		setName(Resources.getText("Player.Actions.CreateOrEditMarker"));
		setDescription(Resources.getText("Player.Actions.CreateOrEditMarker"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (host.getCurrentMarker() == null) {
			getAction(AddMarkerAction.class).actionPerformed(e);
		} else {
			getAction(EditMarkerAction.class).actionPerformed(e);
		}
	}

}
