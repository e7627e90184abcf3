/*
 * Moves focus from the panel's time code field up to its focus cycle root, which triggers the
 * field's focus-lost handling.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class TransferFocusUpAction extends AbstractAction {

	final TimeCodePanel owner;


	TransferFocusUpAction(TimeCodePanel owner) {
		super();
		this.owner = owner;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		owner.field.transferFocusUpCycle();
	}

}
