/*
 * Filters typed characters for an int field: control keys and digits pass, and a minus sign only
 * at caret position zero.
 */
package de.lanteno.swing.autocomplete;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class IntFieldKeyAdapter extends KeyAdapter {
	final IntTextField owner;

	IntFieldKeyAdapter(IntTextField owner) {
		this.owner = owner;
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Rejected characters beep and are consumed, so they never reach the text.
		if (!(Character.isISOControl(c) 
				|| Character.isDigit(c) 
				|| (c == '-' && owner.getCaretPosition() == 0))) {
			Toolkit.getDefaultToolkit().beep();
			e.consume();
		}
	}
}
