/*
 * Composite action that looks up the host's subclip, creates one through CreateSubclipAction when
 * none is found, and then opens it through EditSubclipAction.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.components.metadata.Marker;
import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class CreateAndEditSubclipAction extends CompositePlayerAction {

	@Inject
	public CreateAndEditSubclipAction(PlaybackController context) {
		super(context);
		setName(Resources.getText("Player.Actions.CreateSubclip"));
		setDescription(Resources.getText("Player.Actions.CreateSubclip"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		Marker subclip = host.findSubclip();
		if (subclip == null) {
			getAction(CreateSubclipAction.class).actionPerformed(e);
			// Looked up again because the create action returns nothing; it adds a marker only
			// when createSubclip gives a non-null one, so this can still be null.
			subclip = host.findSubclip();
		}
		if (null == subclip) {
			logger.warn("No selected subclip after create. Aborting edit.");
			return;
		}

		getAction(EditSubclipAction.class).actionPerformed(e);
	}

}
