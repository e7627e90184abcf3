/*
 * Binds closing to a player dialog: the action logs through the dialog's logger, then calls the
 * dialog's dispose().
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {

	final PlayerDialog dialog;

	CloseAction(PlayerDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		dialog.log.debug("closing {}", dialog);
		dialog.dispose();
	}

}
