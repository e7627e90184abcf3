/*
 * Composite action that makes sure a current marker exists, adding one through AddMarkerAction
 * when there is none, and then opens that marker through EditMarkerAction.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class CreateAndEditMarkerAction extends CompositePlayerAction {

	@Inject
	public CreateAndEditMarkerAction(PlaybackController context) {
		super(context);
		setName(Resources.getText("Player.Actions.EditMarker"));
		setDescription(Resources.getText("Player.Actions.EditMarker"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (!host.hasCurrentMarker()) {
			getAction(AddMarkerAction.class).actionPerformed(e);
		}
		// Checked again after the add, since adding may still leave no current marker; editing is
		// then skipped with a warning.
		if (null == host.getCurrentMarker()) {
			logger.warn("No selected marker after create. Aborting edit.");
			return;
		}

		getAction(EditMarkerAction.class).actionPerformed(e);
	}

}
