/*
 * Background thread that stress-tests indexing by repeatedly posting a ClearIndexTask to the event
 * thread. After each post it waits on a fresh latch until IndexingRunListener reports the finished
 * run. It stops when the listener sets stopped, when a wait times out, or on interruption. The
 * listener is subscribed for the thread's lifetime and unsubscribed in every case.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.mediatool.browse.BrowsePanel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

class IndexingRunThread extends Thread {
    final int maxRuns, expectedSize;
    final BrowsePanel index;
    final BrowserStabilityAction app;
    boolean stopped = false;
    int runCount = 0;
    boolean checkTooLarge = true;
    boolean checkTooSmall = true;
    CountDownLatch latch = null;

    IndexingRunThread(BrowserStabilityAction app, int maxRuns, int expectedSize, BrowsePanel index) {
        this.app = app;
        this.maxRuns = maxRuns;
        this.expectedSize = expectedSize;
        this.index = index;
    }

    @Override
    public void run() {
        IndexingRunListener listener = new IndexingRunListener(this);
        app.owner.eventHandler.subscribe(listener, IndexRunEvent.class);

        // clear the index and wait for the listener to report the finished run, until stopped
        try {
            while (!stopped) {
                // The new latch exists before the clear is posted, so the listener's countDown for
                // this run reaches this latch.
                latch = new CountDownLatch(1);
                SwingUtilities.invokeLater(new ClearIndexTask(this));
                // await returns false after 30 seconds without a countDown, and that ends the
                // loop.
                if (!latch.await(30, TimeUnit.SECONDS)) {
                    stopped = true;
                    app.owner.log.warn("Indexing run took more than 10 seconds");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            app.owner.eventHandler.unsubscribe(listener);
        }
    }
}
