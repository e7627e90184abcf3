/*
 * Commits the owning int field's text on every focus loss, so typed input is parsed, clamped and
 * applied without Enter; focus gain is ignored.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class IntFieldFocusListener implements FocusListener {
	final IntTextField owner;

	IntFieldFocusListener(IntTextField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent fe) {
	}

	@Override
	public void focusLost(FocusEvent fe) {
		IntTextField.logger.debug("focus lost {}", this);
		owner.commitText();
	}
}
