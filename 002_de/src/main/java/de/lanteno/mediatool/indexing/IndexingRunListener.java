/*
 * Handles indexing-run events for an IndexingRunThread. On each FINISHED event it counts the run
 * and sets the thread's stopped flag once maxRuns is reached. It also sets the flag when the
 * browse view's model size is above or below the expected size, and each of these two checks can
 * be switched off. Finally it counts down the latch the thread waits on; other event types are
 * ignored.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing2.AbstractEventHandler;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunType;
import de.lanteno.mediatool.browse.BrowseView;

class IndexingRunListener extends AbstractEventHandler<IndexRunEvent> {
    final IndexingRunThread runner;

    IndexingRunListener(IndexingRunThread runner) {
        this.runner = runner;
    }

    @Override
    public void handle(IndexRunEvent e) {
        if (e.getType() == IndexRunType.FINISHED) {
            runner.app.owner.log.info("indexing run " + runner.runCount + " finished");
            // The count goes up after logging, so the first finished run is logged as run 0.
            runner.runCount++;
            if (runner.runCount >= runner.maxRuns) {
                runner.app.owner.log.info("stopping after " + runner.runCount + " runs");
                runner.stopped = true;
            }
            int modelSize = runner.app.owner.panelRegistry.getPanel(BrowseView.class).getBrowser().getSource().size();
            if (runner.checkTooLarge && modelSize > runner.expectedSize) {
                runner.app.owner.log.info("found incorrect model size (too large) " + modelSize + " > " + runner.expectedSize);
                runner.stopped = true;
            } else if (runner.checkTooSmall && modelSize < runner.expectedSize) {
                runner.app.owner.log.info("found incorrect model size (too small) " + modelSize + " < " + runner.expectedSize);
                runner.stopped = true;
            }
            runner.latch.countDown(); // let run() continue
        }
    }
}
