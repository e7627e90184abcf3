/*
 * Window focus listener that hides all popups through WindowUtils when the window loses focus;
 * gaining focus does nothing.
 */
package de.lanteno.swing;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class FocusHideListener implements WindowFocusListener {

  @Override
  public void windowLostFocus(final WindowEvent e) {
    WindowUtils.hideAllPopups();
  }

  @Override
  public void windowGainedFocus(final WindowEvent e) {
  }
  
}
