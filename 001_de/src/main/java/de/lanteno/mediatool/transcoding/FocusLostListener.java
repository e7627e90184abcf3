/*
 * Focus listener that asks its DialogHost to refresh whenever the listened component loses focus.
 */
package de.lanteno.mediatool.transcoding;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

@SuppressWarnings("serial")
class FocusLostListener extends FocusAdapter {
	final DialogHost dialog;

	FocusLostListener(DialogHost o) {
		dialog = o;
	}

	@Override
	public void focusLost(FocusEvent e) {
		dialog.refresh();
	}
}
