/*
 * Commits the owning float field's typed text when the field fires an action event, such as Enter,
 * after logging it.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FloatFieldActionListener implements ActionListener {
	final FloatTextField owner;

	FloatFieldActionListener(FloatTextField owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		FloatTextField.logger.debug("action {}", this);
		owner.commitText();
	}
}
