/*
 * Shows a TogglePanel's toggle button and any extra controls when the hover adapter reports the
 * pointer entering, and hides them again on exit. The extras list is null until the first extra is
 * added, hence the null check.
 */
package de.lanteno.mediatool.filter;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class TogglePanelHeaderListener extends HoverAdapter {
	final TogglePanel panel;

	TogglePanelHeaderListener(TogglePanel ref, Component target) {
		super(target);
		panel = ref;
	}

	@Override
	public void onEnter(MouseEvent e) {
		panel.toggleButton.setVisible(true);
		if (panel.extras != null && panel.extras.size() > 0) {
			for (JComponent extra : panel.extras) {
				extra.setVisible(true);
			}
		}
	}

	@Override
	public void onExit(MouseEvent e) {
		panel.toggleButton.setVisible(false);
		if (panel.extras != null && panel.extras.size() > 0) {
			for (JComponent extra : panel.extras) {
				extra.setVisible(false);
			}
		}
	}
}
