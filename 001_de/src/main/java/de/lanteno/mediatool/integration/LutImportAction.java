/*
 * Toggles LUT syncing for one editor application type. The label comes from a resource key ending
 * in the enum constant's name, and the initial selected state is read from the data store under
 * that type's sync key. Each action event writes the current state back under the same key.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.lut.EditorApp;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.ui.action.BaseAction;

import java.awt.event.ActionEvent;

public class LutImportAction extends BaseAction {
  private final DataStore lutService;
  private final LutSyncService lutStore;
  private final EditorApp lutType;

  public LutImportAction(final DataStore lutService, final LutSyncService lutStore, EditorApp type) {
    super(Resources.getText("PreferencesDialog.Tabs.General.Labels.Luts.Import." + type.name()));
    this.lutService = lutService;
    this.lutStore = lutStore;
    this.lutType = type;

    setSelected(lutService.getBoolean(type.getSyncKey()));
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    final boolean selected = isSelected();
    // Stored first, so the new value is already in the data store by the time applyLuts runs for
    // this type.
    lutService.putBoolean(lutType.getSyncKey(), selected);
    lutStore.applyLuts(lutType);
  }
}
