/*
 * Switches the main window's right-hand cards on navigation: a BrowseView shows the "Browse" card,
 * a JobsView the "Activity" card, and any other view leaves the current card in place. These names
 * must match the card names MainWindow registers.
 */
package de.lanteno.mediatool;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.mediatool.views.BrowseView;
import de.lanteno.mediatool.views.JobsView;
import de.lanteno.shell.navigation.ViewChangedEvent;

import java.awt.CardLayout;

import javax.swing.JPanel;

class ViewSwitchListener extends AbstractEventListener<ViewChangedEvent> {
	
	final CardLayout layout;
	
	final JPanel panel;
	
	ViewSwitchListener(MainWindow window, CardLayout layout, JPanel cards) {
		super();
		this.layout = layout;
		panel = cards;
	}

	@Override
	public void onEvent(ViewChangedEvent event) {
		if (event.getView() instanceof BrowseView) {
			layout.show(panel, "Browse");
		} else if (event.getView() instanceof JobsView) {
			layout.show(panel, "Activity");
		}
	}
		
}
