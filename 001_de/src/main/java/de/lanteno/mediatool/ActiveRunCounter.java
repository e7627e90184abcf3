/*
 * Counts index runs in progress from IndexRunEvents handled on the Swing event thread, and shows
 * the given progress bar only while that count is above zero.
 */
package de.lanteno.mediatool;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunEventType;

import javax.swing.JProgressBar;

class ActiveRunCounter extends EdtEventHandler<IndexRunEvent> {

    int activeRuns = 0;
    final JProgressBar progressBar;
    final MainWindow mainWindow;

    ActiveRunCounter(MainWindow mainWindow, JProgressBar progressBar) {
        this.mainWindow = mainWindow;
        this.progressBar = progressBar;
    }

    @Override
    public void handleEventOnEdt(IndexRunEvent event) {
        // Every event type other than STARTED counts as a run ending and lowers the count by one.
        if (event.getType() == IndexRunEventType.STARTED) {
            ++this.activeRuns;
        } else {
            --this.activeRuns;
        }

        this.mainWindow.log.debug("Processed {}, active runs now {}", event, this.activeRuns);
        this.progressBar.setVisible(this.activeRuns > 0);
    }
}
