/*
 * Shows the middle progress bar while media runs are active, by keeping a count of runs that have
 * started and not yet ended.
 */
package de.lanteno.mediatool;

import de.lanteno.core.ui.MessageListener;
import de.lanteno.media.components.mm.MediaRunEvent;
import de.lanteno.media.components.mm.MediaRunPhase;

import javax.swing.JProgressBar;

class RunProgressListener extends MessageListener<MediaRunEvent> {
    int activeRuns = 0;
    final JProgressBar progressBar;
    final MainWindow owner;

    RunProgressListener(MainWindow owner, JProgressBar progressBar) {
        this.owner = owner;
        this.progressBar = progressBar;
    }

    @Override
    public void onMessage(MediaRunEvent run) {
        // Any phase other than STARTED decrements the count. For example, two starts and one end
        // leave 1, so the bar stays visible.
        if (run.getPhase() == MediaRunPhase.STARTED) activeRuns++;
        else activeRuns--;

        owner.log.debug("Processed {}, active runs now {}", run, activeRuns);
        progressBar.setVisible(activeRuns > 0);
    }
}
