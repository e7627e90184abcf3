/*
 * Commits the owning int field's text when the field fires an action event, such as Enter, after
 * logging it.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IntFieldActionListener implements ActionListener {
	final IntTextField owner;

	IntFieldActionListener(IntTextField owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		IntTextField.logger.debug("action {}", this);
		owner.commitText();
	}
}
