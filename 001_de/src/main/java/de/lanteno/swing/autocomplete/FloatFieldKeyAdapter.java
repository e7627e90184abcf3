/*
 * Filters typed characters for a float field: control keys, digits and the decimal separator pass,
 * and a minus sign only at caret position zero.
 */
package de.lanteno.swing.autocomplete;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FloatFieldKeyAdapter extends KeyAdapter {
	final FloatTextField owner;

	FloatFieldKeyAdapter(FloatTextField owner) {
		this.owner = owner;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Anything else beeps and is consumed, so it never reaches the text.
		if (!(Character.isISOControl(c)
		          || Character.isDigit(c)
		          || (c == '-' && owner.getCaretPosition() == 0)
		          || (c == owner.decimalSeparator)
		         )) {
			Toolkit.getDefaultToolkit().beep();
			e.consume();
		}
	}
}
