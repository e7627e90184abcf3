/*
 * Event-bus handler that MainWindow registers for ActivityEvent; on each event it fetches the
 * ActivityView panel through the window's injector.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.mediatool.activityview.ActivityView;
import de.lanteno.swing2.AbstractEventHandler;

class ActivityOpenListener extends AbstractEventHandler<ActivityEvent> {
    final MainWindow mainWindow;

    ActivityOpenListener(final MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    @Override
    public void handle(final ActivityEvent activityEvent) {
        ActivityView activityPanel = mainWindow.injector.getPanel(ActivityView.class);
    }
}
