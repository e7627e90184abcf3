/*
 * Handles indexing-run events on the Swing event thread for the stability test and ignores every
 * type except FINISHED. For each finished run it counts the run, then compares the browse model's
 * size with the expected size. It sets the runner's stopped flag once the run limit is reached or
 * the size differs. In every FINISHED case it counts down the runner's latch, so the waiting
 * thread wakes.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.swing2.EdtEventHandler;
import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.media.components.index.IndexRunEventType;
import de.lanteno.mediatool.filter.BrowserView;

class IndexingRunListener extends EdtEventHandler<IndexRunEvent> {

  @Override
  public void handleEventOnEdt(IndexRunEvent event) {
    if (event.getType() == IndexRunEventType.FINISHED) {
      runner.action.submenu.logger.info("indexing run " + runner.runCount + " finished");
      runner.runCount++;
      // Example: with maxRuns 3, the third finish raises runCount to 3 and sets stopped, although
      // the size is still checked for that run.
      if (runner.runCount >= runner.maxRuns) {
        runner.action.submenu.logger.info("stopping after " + runner.runCount + " runs");
        runner.stopped = true;
      }
      int sz = runner.action.submenu.injector.getInstance(BrowserView.class).getPanel().getBrowseModel().size3();
      // Either check can stop the test; "too large" is tested first, so a single run logs at most
      // one size mismatch.
      if ((runner.checkTooLarge) && sz > runner.expectedSize) {
        runner.action.submenu.logger.info("found incorrect model size (too large) " + sz + " > " + runner.expectedSize);
        runner.stopped = true;
      }
      else if ((runner.checkTooSmall) && sz < runner.expectedSize) {
        runner.action.submenu.logger.info("found incorrect model size (too small) " + sz + " < " + runner.expectedSize);
        runner.stopped = true;
      }
      // Counted down even when stopping, so the test thread leaves its wait at once instead of
      // running into its timeout.
      runner.latch.countDown();
    }
  }
  IndexingRunListener(final IndexingStabilityThread runner) {
    this.runner = runner;
  }

  final IndexingStabilityThread runner;
}
