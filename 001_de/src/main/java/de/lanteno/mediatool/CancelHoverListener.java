/*
 * Shows the dialog's cancel-option tooltip as the message while the pointer is over the cancel
 * button, and clears the message when it leaves.
 */
package de.lanteno.mediatool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CancelHoverListener extends MouseAdapter {

	final OptionDialog dialog;

	CancelHoverListener(OptionDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		this.dialog.setMessage(this.dialog.cancelOption.tooltip);
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		this.dialog.setMessage("");
	}
}
