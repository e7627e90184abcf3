/*
 * A named action that does nothing when triggered; callers disable it themselves.
 */
package de.lanteno.mediatool.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PlaceholderAction extends AbstractAction {

	PlaceholderAction(String name) {
		super(name);
	}


	@Override
	public void actionPerformed(ActionEvent e) {
	}

}
