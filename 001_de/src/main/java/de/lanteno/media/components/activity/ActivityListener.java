/*
 * Callbacks fired when activity records are added, updated or removed.
 */
package de.lanteno.media.components.activity;

public interface ActivityListener {

    void onActivityAdded(ActivityRecord activity);
    void onActivityUpdated(ActivityRecord activity);
    void onActivitiesRemoved(String... activityIds);

}
