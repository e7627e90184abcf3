/*
 * Callbacks that ActivityMonitor calls in the thread that changed its entries.
 */
package de.lanteno.media.components.activity;

public interface ActivityListener {
	void onActivityAdded(ActivityEntry entry);

	void onActivityUpdated(ActivityEntry entry);

	void onActivitiesRemoved(String... activityIds);

}
