/*
 * Starts a one-shot 500 ms Swing timer each time the no-items panel is shown; RevealLabelAction
 * then makes the panel's label visible.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

class LoadingDelayListener extends ComponentAdapter {
  final ItemDetailPanel detailPanel;

  LoadingDelayListener(ItemDetailPanel detailPanel) {
    this.detailPanel = detailPanel;
  }

  @Override
  public void componentShown(ComponentEvent e) {
    Timer t = new Timer(500, new RevealLabelAction(this));
    t.setRepeats(false);
    t.start();
  }
}
