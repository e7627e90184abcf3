/*
 * Component listener that hides all popups through WindowUtils whenever the watched component is
 * moved or resized.
 */
package de.lanteno.swing;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class MoveHideListener extends ComponentAdapter {
  @Override
  public void componentMoved(ComponentEvent e) {
    WindowUtils.hideAllPopups();
  }

  @Override
  public void componentResized(ComponentEvent e) {
    WindowUtils.hideAllPopups();
  }
}
