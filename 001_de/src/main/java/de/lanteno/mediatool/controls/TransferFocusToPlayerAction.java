/*
 * Escape-key action of the time code field: it sets focusedByKey so the focus-lost handler skips
 * committing, then moves focus through the panel's focus action.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TransferFocusToPlayerAction extends AbstractAction {

	final TimeCodePanel panel;
	final MediaPlayerControls owner;


	TransferFocusToPlayerAction(TimeCodePanel panel, MediaPlayerControls owner) {
		super();
		this.panel = panel;
		this.owner = owner;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		panel.focusedByKey = true;
		panel.focusAction.actionPerformed(e);
	}
}
