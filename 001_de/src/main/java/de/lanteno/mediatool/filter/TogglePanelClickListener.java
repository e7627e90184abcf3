/*
 * Flips a TogglePanel's expanded state on a left click, unless the click is a popup trigger.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TogglePanelClickListener extends MouseAdapter {
	final TogglePanel panel;

	TogglePanelClickListener(TogglePanel ref) {
		super();
		panel = ref;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger()) {
			panel.setExpanded(!panel.expanded);
		}
	}
}
