package de.lanteno.mediatool.integration;

import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.lut.EditorApp;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.swing2.SwingApplication;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The preferences' General tab: one LUT import toggle per editor app (its sync flag in the
 * settings store; switching it applies that app's LUTs).
 */
class GeneralPreferencesTab extends JPanel {

  GeneralPreferencesTab(SwingApplication application, DataStore settings, LutSyncService lutSync) {
    setLayout(new MigLayout("fillx"));
    for (EditorApp app : EditorApp.values()) {
      add(new JCheckBox(new LutImportAction(settings, lutSync, app)), "wrap");
    }
  }
}
