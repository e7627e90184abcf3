/*
 * Commits the owning float field's text on every focus loss, so typed input is parsed, clamped and
 * applied without Enter; focus gain does nothing.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FloatFieldFocusListener implements FocusListener {
	final FloatTextField owner;

	FloatFieldFocusListener(FloatTextField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent fe) {
	}

	@Override
	public void focusLost(FocusEvent fe) {
		FloatTextField.logger.debug("focus lost {}", this);
		owner.commitText();
	}
}
