/*
 * Window listener that scrolls the device info text pane to its top once the window opens, so the
 * output shows from its first line.
 */
package de.lanteno.mediatool.navigator.actions;

import de.lanteno.swing.ScrollPaneUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JScrollPane;

class ScrollPaneOpenListener extends WindowAdapter {
	
	final JScrollPane pane;
	
	ScrollPaneOpenListener(DeviceInfoDialog dialog, JScrollPane pane) {
		this.pane = pane;
	}
	
	@Override
	public void windowOpened(WindowEvent e) {
        ScrollPaneUtils.scrollToTop(pane);		
	}	
}
