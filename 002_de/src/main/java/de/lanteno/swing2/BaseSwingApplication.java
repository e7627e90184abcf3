package de.lanteno.swing2;

import de.lanteno.base.Messages;
import de.lanteno.base.Version;
import de.lanteno.content.FsException;
import de.lanteno.app.Aggressiveness;
import de.lanteno.inject.Container2;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javafx.fxml.FXMLLoader;

import javax.inject.Inject;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Swing application.
 * 
 * 
 */
public abstract class BaseSwingApplication
  implements Aggressiveness {

  /**
   * The logger is named after the concrete subclass, not this base class.
   */
  Logger log = LoggerFactory.getLogger(getClass());

  @Inject
  Container2 injector;

  /**
   * Title of application, to be displayed in application title bar.
   */
  public abstract String title();

  /**
   * Builds the main view.
   */
  public abstract Version createView();

  protected abstract void prepare();

  protected abstract void finish();

  public void openFiles(List<File> files) {
    // NO-OP
  }

  @Override
  public Container2 getInjector() {
    return injector;
  }

  /**
   * Controllers are created by the injector and resources come from the message bundle. A failed
   * read is wrapped in a FsException naming the location.
   */
  public <T> T loadFxml(URL location, Messages messages) {
    try {
      FXMLLoader loader = new FXMLLoader();
      loader.setLocation(location);
      loader.setResources(messages.getBundle());
      loader.setControllerFactory(new InjectingControllerFactory(this));
      // The location is both set on the loader and opened as the stream, so relative references in
      // the FXML resolve against it.
      return loader.load(location.openStream());
    } catch (IOException ex) {
      throw new FsException("Error retrieving FXML at " + location, ex);
    }
  }

  @Deprecated
  public <T extends Panel> T getPanel(Class<T> type) {
    return injector.getInstance(type);
  }
  
  @Deprecated
  public <T extends Action> T getAction(Class<T> type, Object...objects) {
    return resolve(type, objects);
  }

  @Deprecated
  public <T extends ComponentProvider> T getComponent(Class<T> type, Object...objects) {
    return resolve(type, objects);
  }
  
  /**
   * A child injector binds each non-null argument under all its interfaces and superclasses, so
   * the requested type can receive these objects as dependencies.
   */
  private <T> T resolve(Class<T> type, Object...objects) {
    return injector.createChild(new ObjectModule(this, objects)).getInstance(type);
  }
  
  /**
   * Launches the application gui.
   */
  public void start() {
    // Launch order: prepare() runs on the event dispatch thread, then a worker flushes the event
    // queue, and then finish() runs.
    SwingUtilities.invokeLater(new LaunchTask(this));
    
  }

  /*
  * Posts marker events to the AWT event queue until one is dispatched while
  * the queue is empty, so that all AWT events queued before have completed.
  */
  void flushEventQueue(JPanel panel) {
    // Must not be called on the event dispatch thread, because it waits for that thread to
    // dispatch the marker and would deadlock.
    boolean isFlushed = false;

    EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    while (! isFlushed) {
      EdtFlushEvent event = new EdtFlushEvent(panel);
      eventQueue.postEvent(event);

      // avoid busy waiting
      synchronized (event) {
        // Re-checks the flag under the lock, so a notify that comes before the wait is not lost
        // and spurious wakeups are tolerated.
        while (! event.isDispatched()) {
          try {
            event.wait();
          } catch (InterruptedException ex) {
            // NO-OP
          }
        }
        // If other events were still queued when the marker ran, a new marker is posted and the
        // wait repeats.
        isFlushed = event.isQueueEmpty();
      }

    }
  }

}
