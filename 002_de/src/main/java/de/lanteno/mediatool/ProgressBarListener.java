/*
 * Counts index runs in progress from IndexRunEvents and shows the progress bar only while at least
 * one run is active.
 */
package de.lanteno.mediatool;

import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunType;
import de.lanteno.swing2.AbstractEventHandler;

import javax.swing.JProgressBar;

class ProgressBarListener extends AbstractEventHandler<IndexRunEvent> {

    final MainWindow tool;
    final JProgressBar progressBar;

    ProgressBarListener(MainWindow tool, JProgressBar progressBar) {
        this.tool = tool;
        this.progressBar = progressBar;
    }

    /**
     * Not clamped: an extra non-STARTED event drives it negative, and the bar then stays hidden
     * until starts outnumber the ends again.
     */
    int activeRuns = 0;

    @Override
    public void handle(IndexRunEvent indexRunEvent) {
        // Any type other than STARTED counts as an end. For example, two STARTED events give 1 and
        // the bar is visible; two other events then give -1 and it is hidden.
        if (indexRunEvent.getType() == IndexRunType.STARTED)
            activeRuns++;
        else
            activeRuns--;
        tool.log.debug("Processed {}, active runs now {}", indexRunEvent, activeRuns);
        progressBar.setVisible(activeRuns > 0);
    }

}
