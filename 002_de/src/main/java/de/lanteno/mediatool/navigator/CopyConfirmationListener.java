/*
 * Mirrors a check box into the requireCopyMoveConfirmation preference: on each toggle the stored
 * value becomes the inverse of the selection, so a ticked box turns confirmation off.
 */
package de.lanteno.mediatool.navigator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class CopyConfirmationListener implements ItemListener {

  final JCheckBox checkBox;
  final AbstractDropHandler owner;

  CopyConfirmationListener(AbstractDropHandler owner, JCheckBox checkBox) {
    this.owner = owner;
    this.checkBox = checkBox;
  }

  @Override
  public void itemStateChanged(ItemEvent itemEvent) {
    owner.preferences.getStore()
        .set(NavigatorView.requireCopyMoveConfirmationKey, !checkBox.isSelected());
  }
}
