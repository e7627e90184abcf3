/*
 * Timer action that makes the detail panel's no-items label visible; it runs on the event dispatch
 * thread, where Swing timers fire.
 */
package de.lanteno.mediatool.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RevealLabelAction implements ActionListener {
  final LoadingDelayListener loadingListener;

  RevealLabelAction(LoadingDelayListener loadingListener) {
    this.loadingListener = loadingListener;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    loadingListener.detailPanel.noItemsLabel.setVisible(true);
  }
}
