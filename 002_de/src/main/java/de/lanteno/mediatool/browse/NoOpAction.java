/*
 * Action that does nothing, used as a binding target to swallow keystrokes.
 */
package de.lanteno.mediatool.browse;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class NoOpAction extends AbstractAction {

	@Override
	public void actionPerformed(ActionEvent e) {
		// nop
	}
}
