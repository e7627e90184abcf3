/*
 * Table action that cancels any open table edit and then deletes the selected preset. It is
 * enabled only while the model's canDelete value is true.
 */
package de.lanteno.mediatool.naming;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteItemAction extends AbstractAction {
    final PresetManagerDialog dialog;

    DeleteItemAction(PresetManagerDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      dialog.presetTable.cancel();
      dialog.model.deleteSelected();
    }

    @Override
    public boolean isEnabled() {
      return (Boolean) dialog.model.getCanDelete().getValue();
    }
  }
