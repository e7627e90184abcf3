/*
 * Receives task events from the main window's event bus; each event fetches the ActivityView
 * instance from the owner's injector.
 */
package de.lanteno.mediatool;

import de.lanteno.app.desktop.AbstractEventListener;
import de.lanteno.media.components.tasks.TaskEvent;
import de.lanteno.mediatool.activity.ActivityView;

class ActivityPanelRefresher extends AbstractEventListener<TaskEvent> {
	
	final MainWindow owner;
	
	ActivityPanelRefresher(MainWindow w) {
		super();
		this.owner = w;
	}
	
	@Override
	public void onEvent(TaskEvent event) {
		ActivityView view = owner.injector.getInstance(ActivityView.class);
	}		
	
}
