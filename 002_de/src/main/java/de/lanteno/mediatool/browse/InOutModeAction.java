/*
 * Turns Alt key presses and releases into an on/off in/out mode flag, and tells the listener list
 * only when that flag actually changes.
 */
package de.lanteno.mediatool.browse;

import de.lanteno.media.player.ListenerList;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InOutModeAction extends AbstractAction {

  private boolean altDown = false;

  final ListenerList<Boolean> state;
  final PlayerPanel panel;

  InOutModeAction(PlayerPanel panel, ListenerList<Boolean> state) {
    super();
    this.panel = panel;
    this.state = state;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    boolean newAltDown = ((e.getModifiers() & ActionEvent.ALT_MASK) > 0);
    // Repeated press events while Alt stays held give the same value and notify no one.
    if (newAltDown != altDown) {
      state.notifyChanged(altDown, newAltDown);
      altDown = newAltDown;
    }
  }
}
