/*
 * Adapter that ActivityMonitor subscribes to its EventBus; it passes each ActivityEvent straight
 * to the package-private consume method, in whatever thread calls handleEvent.
 */
package de.lanteno.media.components.activity;

import de.lanteno.support.events.EventHandler;

class MonitorEventHandler implements EventHandler<ActivityEvent> {
	final ActivityMonitor monitor;

	MonitorEventHandler(ActivityMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void handleEvent(ActivityEvent event) {
		monitor.consume(event);
	}
}
