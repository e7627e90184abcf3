/*
 * Shows the dialog's OK-option tooltip as the message while the pointer is over the OK button, and
 * clears the message when it leaves.
 */
package de.lanteno.mediatool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class OkHoverListener extends MouseAdapter {

	final OptionDialog dialog;

	OkHoverListener(OptionDialog dialog) {
		super();
		this.dialog = dialog;
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e);
		this.dialog.setMessage(this.dialog.okOption.tooltip);
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);
		this.dialog.setMessage("");
	}
}
