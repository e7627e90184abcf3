/*
 * Receives ActivityEvents on the Swing event thread, as subscribed by MainWindow's status bar
 * setup, and looks up the ActivityView through the main window's injector for each event.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.activity.ActivityEvent;
import de.lanteno.mediatool.table.ActivityView;

class ActivityEventHandler extends EdtEventHandler<ActivityEvent> {

    final MainWindow mainWindow;

    ActivityEventHandler(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    @Override
    public void handleEventOnEdt(ActivityEvent event) {
        ActivityView activityView = mainWindow.injector.getInstance(ActivityView.class);
    }
}
