/*
 * Window listener that, when the window first opens, asks the controller's renderer for focus so
 * its keyboard bindings work right away.
 */
package de.lanteno.mediatool.controls;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FocusOnOpenListener extends WindowAdapter {

	final PlaybackController context;
	final PlayerDialog dialog;

	FocusOnOpenListener(PlayerDialog dialog, PlaybackController context) {
		super();
		this.dialog = dialog;
		this.context = context;
	}

	/**
	 * getRenderer() must return a Component, or the cast throws ClassCastException.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		((Component) context.getRenderer()).requestFocusInWindow();
	}
}
