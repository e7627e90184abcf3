/*
 * Clears the opener's cached window after it is closed, so the next quit event builds a new one.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowClosedResetListener extends WindowAdapter
{
	final WindowOpener owner;
	
	WindowClosedResetListener(WindowOpener owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void windowClosed(WindowEvent event)
	{
		owner.window = null;
	}
}
