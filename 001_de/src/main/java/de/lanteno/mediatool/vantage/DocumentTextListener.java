/*
 * Forwards a text field's whole current text to a callback whenever the DocumentAdapter reports a
 * change to that field's document.
 */
package de.lanteno.mediatool.vantage;

import java.util.function.Function;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import de.lanteno.swing.listener.DocumentAdapter;

class DocumentTextListener extends DocumentAdapter {

	final Function callback;
	final JTextField field;
	final VantageDialog dialog;

	DocumentTextListener(final VantageDialog dialog,
											 final Function callback,
											 final JTextField field) {
		super();
		this.dialog = dialog;
		this.callback = callback;
		this.field = field;
	}


	@Override
	protected void documentChanged(final DocumentEvent documentEvent) {
		// The callback's result is discarded; the callers in VantageDialog return null from it.
		callback.apply(field.getText());
	}
}
