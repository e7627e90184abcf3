package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Moves the focus from the metadata tabs back to the panel, where the player's keys act, as the
 * detail view does for its PLAYER tab.
 */
class FocusPlayerAction extends AbstractAction {

	final MetadataPanel panel;

	FocusPlayerAction(MetadataPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.requestFocusInWindow();
	}
}
