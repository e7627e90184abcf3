/*
 * Composite action that either creates a subclip, when the host finds none, or edits the one
 * found; a single call never does both.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.mediatool.Resources;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

class CreateOrEditSubclipAction extends CompositePlayerAction {

	@Inject
	public CreateOrEditSubclipAction(PlaybackController context) {
		super(context);
		setName(Resources.getText("Player.Actions.CreateOrEditSubclip"));
		setDescription(Resources.getText("Player.Actions.CreateOrEditSubclip"));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (host.findSubclip() == null) {
			getAction(CreateSubclipAction.class).actionPerformed(e);
		} else {
			getAction(EditSubclipAction.class).actionPerformed(e);
		}
	}

}
