/*
 * Background loop for the browser stability test. Each round it clears the browse index on the
 * Swing event thread, then waits for IndexRunListener to report the next finished indexing run.
 * stopped and runCount are shared with that listener, which writes both. The loop ends when the
 * listener sets stopped, when a round times out, or when the wait is interrupted.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.components.mediamanager.IndexingTask;
import de.lanteno.mediatool.browse.BrowsePanel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

class StabilityTestThread extends Thread {

    /**
     * Set by IndexRunListener, or here on timeout. The loop reads it once per round, after the
     * latch wait.
     */
    boolean stopped = false;
    int runCount = 0;
    boolean checkTooLarge = true;
    boolean checkTooSmall = true;
    /**
     * A new latch is made each round before the clear is scheduled, so the listener counts down
     * the latch of the round in progress.
     */
    CountDownLatch latch = null;
    final int maxRuns;
    final int expectedSize;
    final BrowsePanel browsePanel;
    final BrowserStabilityTestAction action;

    StabilityTestThread(BrowserStabilityTestAction action, int maxRuns, int expectedSize, BrowsePanel browsePanel) {
        this.maxRuns = maxRuns;
        this.expectedSize = expectedSize;
        this.browsePanel = browsePanel;
        this.action = action;
    }

    @Override
    public void run() {
        IndexRunListener listener = new IndexRunListener(this, maxRuns, expectedSize);
        // Subscribing before the first clear means the first finished run cannot be missed. The
        // finally block unsubscribes on every way out.
        action.submenu.eventBus.subscribe(listener, IndexingTask.class);
        try {
            // each round waits until the listener counts the latch down after a finished indexing run
            while (!stopped) {
                latch = new CountDownLatch(1);
                // clear index
                BrowsePanel browsePanel = this.browsePanel;
                // clearIndex runs on the Swing event thread while this thread waits on the latch.
                SwingUtilities.invokeLater(() -> {
                    browsePanel.getBrowseContainer().clearIndex();

                    action.submenu.logger.info("clearing index done");
                });
                // Each round waits at most 30 seconds. If no finished run arrives in time, the
                // test stops.
                if (!latch.await(30, TimeUnit.SECONDS)) {
                    stopped = true;
                    action.submenu.logger.warn("Indexing run took more than 10 seconds");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop; the finally block still removes the listener.
            e.printStackTrace();
        } finally {
            action.submenu.eventBus.unsubscribe(listener);
        }
    }
}
