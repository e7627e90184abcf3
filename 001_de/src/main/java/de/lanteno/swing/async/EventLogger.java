package de.lanteno.swing.async;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;

/**
 * Prints every dispatched AWT event to standard error.
 */
class EventLogger
    implements AWTEventListener {

  /**
   * Called for every event matching the mask it was registered with.
   */
  @Override
  public void eventDispatched(AWTEvent e) {
    System.err.println(e);
  }
}
