/*
 * Mouse listener on the status bar's progress bar and task label. A click navigates, through the
 * place service, to the jobs path of the activity panel, built by the main window's path builder.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.navigator.JobKind;
import de.lanteno.mediatool.navigator.PanelType;
import de.lanteno.mediatool.place.ActivityRequest;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StatusBarClickListener extends MouseAdapter {

    final MainWindow mainWindow;

    StatusBarClickListener(MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        mainWindow.eventDispatcher.goTo(new ActivityRequest(mainWindow.activityFactory.buildPath(PanelType.ACTIVITY, JobKind.JOBS)));
    }
}
