package de.lanteno.swing2;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Worker that waits in the background until the AWT event queue has been
 * flushed and then finishes the application launch.
 *
 */

class SwingAppWorker
      extends SwingWorker {

  final BaseSwingApplication app;

  // source component of the events used to flush the event queue
  private final JPanel p = new JPanel();

  SwingAppWorker(BaseSwingApplication app) {
    this.app = app;
  }

  protected Void buildPanel() {
    app.flushEventQueue(p);
    return null;
  }

  @Override
  protected void done() {
    // Runs on the event dispatch thread after the background flush, so finish() sees all events
    // queued during launch already handled.
    app.finish();
  }

  @Override
  protected Object doInBackground() {
    // Runs off the event dispatch thread, which flushEventQueue requires.
    return buildPanel();
  }

}
