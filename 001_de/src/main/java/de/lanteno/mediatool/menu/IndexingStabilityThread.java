/*
 * Background thread that drives the browser stability test. It registers an IndexingRunListener on
 * the bus and then loops. Each iteration makes a new latch, schedules an index clear on the Swing
 * event thread and waits up to 30 seconds for the listener to count the latch down. The loop ends
 * when the listener or a timeout sets stopped, and the listener is unregistered in finally.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.media.components.index.IndexRunEvent;
import de.lanteno.mediatool.filter.BrowsePanel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

class IndexingStabilityThread extends Thread {

  @Override
  public void run() {
    IndexingRunListener o = new IndexingRunListener(this);
    action.submenu.bus.register(o, IndexRunEvent.class);
    try {
      while (!stopped) {
        // A CountDownLatch cannot be reset, so each run gets a new one, created before the clear
        // is scheduled so the listener counts down this run's latch.
        latch = new CountDownLatch(1);
        BrowsePanel libPanel = this.library;
        // Copied to a local so the lambda captures the panel; the clear itself runs on the event
        // thread.
        SwingUtilities.invokeLater(() -> {
          libPanel.getVolumeProvider().clearIndex();
          action.submenu.logger.info("clearing index done");
        });
        // the listener counts the latch down when the indexing run has finished
        boolean isbefore = this.latch.await(30, TimeUnit.SECONDS);
        if (isbefore == false) {
          stopped = true;
          action.submenu.logger.warn("Indexing run took more than 10 seconds");
        }

      }
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
    finally {
      // Done in finally so the listener is removed after an interruption as well as after a normal
      // stop.
      action.submenu.bus.unregister(o);
    }
  }

  IndexingStabilityThread(final BrowserStabilityTestAction action, final int maxRuns, final int expectedSize, final BrowsePanel library) {
    this.action = action;
    this.maxRuns = maxRuns;
    this.expectedSize = expectedSize;
    this.library = library;
  }

  /**
   * Shared with IndexingRunListener, which updates stopped, runCount and latch use from the event
   * thread.
   */
  boolean stopped = false;
  int runCount = 0;
  /**
   * Both size checks are enabled; the listener tests each flag before comparing sizes.
   */
  boolean checkTooLarge = true;
  boolean checkTooSmall = true;
  CountDownLatch latch = null;

  final int expectedSize;
  final int maxRuns;
  final BrowsePanel library;
  final BrowserStabilityTestAction action;
}
