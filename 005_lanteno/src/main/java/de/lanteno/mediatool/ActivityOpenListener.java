/*
 * Opens the jobs view on any mouse click: each click creates a new JobsView and asks the owner
 * window's event publisher to navigate to it.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.views.JobsView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ActivityOpenListener extends MouseAdapter {

	final MainWindow owner;

	ActivityOpenListener(MainWindow w) {
		super();
		this.owner = w;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		JobsView activityPanel = new JobsView();
		owner.eventPublisher.navigateTo(activityPanel);
	}

}
