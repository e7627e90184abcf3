/*
 * Table action that cancels any open table edit and then duplicates the selected preset. It is
 * enabled only while the model reports a selection.
 */
package de.lanteno.mediatool.naming;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DuplicateItemAction extends AbstractAction {
    final PresetManagerDialog dialog;

    DuplicateItemAction(PresetManagerDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      dialog.presetTable.cancel();
      dialog.model.duplicateSelected();
    }

    @Override
    public boolean isEnabled() {
      return (Boolean) dialog.model.getHasSelection().getValue();
    }
  }
