/*
 * Listens on the event bus for task run events and, on each one, looks up the activity view part
 * from the owner window's action registry.
 */
package de.lanteno.mediatool;

import de.lanteno.core.ui.MessageListener;
import de.lanteno.media.components.tasks.TaskRunEvent;
import de.lanteno.mediatool.tables.ActivityViewPart;

class ActivityRunListener extends MessageListener<TaskRunEvent> {
    final MainWindow owner;

    ActivityRunListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(TaskRunEvent run) {
        final ActivityViewPart activityTab = owner.factory.get(ActivityViewPart.class);
    }
}
