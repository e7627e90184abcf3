/*
 * A named menu action that does nothing when triggered and always reports itself disabled.
 */
package de.lanteno.mediatool.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DisabledAction extends AbstractAction {

	DisabledAction(String name) {
		super(name);
	}


	@Override
	public void actionPerformed(ActionEvent e) {
	}


	@Override
	public boolean isEnabled() {
		// Overrides any earlier setEnabled(true).
		return false;
	}
}
