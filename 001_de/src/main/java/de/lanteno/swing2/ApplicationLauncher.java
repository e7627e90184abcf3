package de.lanteno.swing2;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Started on the event thread after initialize(): waits off that thread until the event queue has
 * drained, so the first window is painted, then calls onStart() on the event thread.
 */
class ApplicationLauncher extends SwingWorker<Void, Void>
{
  private final SwingApplication app;

  ApplicationLauncher( SwingApplication app )
  {
    this.app = app;
  }

  @Override
  protected Void doInBackground()
  {
    app.postPaintAndWait( new JPanel() );
    return null;
  }

  @Override
  protected void done()
  {
    app.onStart();
  }
}
