/*
 * When the debounce timer fires, stops the owner's repeating timer so it fires once per burst,
 * then runs the owner's onTimeout callback.
 */
package de.lanteno.swing.autocomplete;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TimerActionListener implements ActionListener {
	final DebouncedDocumentListener owner;

	TimerActionListener(DebouncedDocumentListener owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		owner.timer.stop();
		owner.onTimeout();
	}
}
