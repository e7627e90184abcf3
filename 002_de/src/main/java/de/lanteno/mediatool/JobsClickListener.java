/*
 * Mouse listener that MainWindow puts on the status bar's spinner and task label; a click asks
 * NavigatorView to expand and select the JOBS section.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.navigator.JobsSection;
import de.lanteno.mediatool.navigator.NavigatorView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class JobsClickListener extends MouseAdapter {
    final MainWindow mainWindow;

    JobsClickListener(final MainWindow mainWindow) {
        this.mainWindow = mainWindow;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        mainWindow.injector
                .getPanel(NavigatorView.class)
                .expandAndSelect(JobsSection.JOBS, true, true);
    }
}
