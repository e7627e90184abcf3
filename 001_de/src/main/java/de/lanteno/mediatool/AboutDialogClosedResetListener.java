package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listener that clears the opener's dialog reference once 
 * the dialog is closed. 
 */
class AboutDialogClosedResetListener extends WindowAdapter
{
	final AboutDialogOpener owner;
	
	AboutDialogClosedResetListener(AboutDialogOpener owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Once cleared, the next About request creates a fresh dialog. Otherwise the closed instance
	 * would be reused.
	 */
	@Override public void windowClosed(WindowEvent e)
	{
		owner.dialog = null;
	}
}
