/*
 * Window listener that scrolls the given pane to its top when the window opens.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.ScrollPaneUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

class ConfigDetailsWindowListener extends WindowAdapter {
	
	final JScrollPane pane;
	final SystemInfoDialog owner;
	
	ConfigDetailsWindowListener(final SystemInfoDialog owner, final JScrollPane pane) {
		super();
		this.owner = owner;
		this.pane = pane;
	}
	
	@Override
	public void windowOpened(final WindowEvent e) {
		// windowOpened fires only the first time the window is shown, so this scroll happens once.
		ScrollPaneUtils.scrollToTop(pane);
	}
}
