/*
 * Disposes the dialog's PlaybackController once the window has closed, so the controller outlives
 * every component that uses it.
 */
package de.lanteno.mediatool.controls;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DisposeOnCloseListener extends WindowAdapter {

	final PlayerDialog dialog;

	DisposeOnCloseListener(PlayerDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		dialog.context.dispose();
	}
}
