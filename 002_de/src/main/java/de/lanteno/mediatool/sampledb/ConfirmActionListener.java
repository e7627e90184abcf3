/*
 * Confirms the tag editing dialog by calling its ok method when Enter is pressed in one of its
 * text fields.
 */
package de.lanteno.mediatool.sampledb;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfirmActionListener implements ActionListener {

	final EditTagDialog dialog;

	ConfirmActionListener(EditTagDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		dialog.ok();
	}
}
