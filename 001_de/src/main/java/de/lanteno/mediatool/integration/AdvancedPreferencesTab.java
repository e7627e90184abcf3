package de.lanteno.mediatool.integration;

import com.google.common.base.Strings;

import de.lanteno.core.feature.AppStore;
import de.lanteno.datastore.DataStore;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MetadataStorage;
import de.lanteno.mediatool.AdvancedPreferencesPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.plaf.dark.UI;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * The advanced panel's rows, then where descriptive metadata is stored, with the folder that
 * setting stores into below it. The metadata store reads the setting once when it is built, so a
 * change takes effect at the next start.
 */
public class AdvancedPreferencesTab extends AdvancedPreferencesPanel {
  public AdvancedPreferencesTab(final DataStore formats, final AppStore features, final DescriptiveMetadataStore library) {
    super(formats, features);
    final JComboBox<MetadataStorage> storage = new JComboBox<>(MetadataStorage.values());
    storage.setRenderer(ListRenderers.withValueMapper(mode -> mode == null ? null : Resources.getText("MetadataStorage." + mode.name())));
    storage.setSelectedItem(MetadataStorage.valueOf(formats.getString(DescriptiveMetadataStore.STORAGE_CONFIG_KEY)));
    add(UI.createFieldLabel(Resources.getText("PreferencesDialog.Tabs.Advanced.Labels.MetadataStorage")), UI.rightAlignedLabelConstraints());
    add(storage, new CC().growX().wrap());
    final JLabel folder = new JLabel(folderOf((MetadataStorage) storage.getSelectedItem(), formats, library));
    add(folder, new CC().skip().wrap());

    // Choosing the custom folder again opens the directory dialog again, so its folder can be
    // changed.
    storage.addActionListener(e -> {
      final MetadataStorage mode = (MetadataStorage) storage.getSelectedItem();
      final MetadataStorage stored = MetadataStorage.valueOf(formats.getString(DescriptiveMetadataStore.STORAGE_CONFIG_KEY));
      if (mode == MetadataStorage.CUSTOM) {
        final String path = (String) DirectoryChooserDialog.newBuilder()
          .withOwner(EventWindows.windowOf(e))
          .withTitle(Resources.getText("PreferencesDialog.Tabs.Advanced.DirectoryDialogs.Title"))
          .withText(formats.getString(DescriptiveMetadataStore.CUSTOM_FOLDER_KEY))
          .build().showForResult();
        // The store does not start with the custom setting and no folder, so a cancelled or empty
        // dialog keeps the stored setting.
        if (Strings.isNullOrEmpty(path)) {
          if (stored != mode) {
            storage.setSelectedItem(stored);
          }
          return;
        }
        formats.putString(DescriptiveMetadataStore.CUSTOM_FOLDER_KEY, path);
      } else if (mode == stored) {
        return;
      }
      formats.putString(DescriptiveMetadataStore.STORAGE_CONFIG_KEY, mode.name());
      folder.setText(folderOf(mode, formats, library));
      PreferencesDialog.showRestartMessage(this);
    });
  }

  /**
   * The hidden store keeps each item's metadata beside the item, so it has no one folder to show.
   */
  private static String folderOf(MetadataStorage mode, DataStore formats, DescriptiveMetadataStore library) {
    if (mode == MetadataStorage.LOCAL) {
      return FileUtils.fromResource(library.getPersistenceFolder()).getAbsolutePath();
    } else if (mode == MetadataStorage.CUSTOM) {
      return formats.getString(DescriptiveMetadataStore.CUSTOM_FOLDER_KEY);
    }
    return "";
  }
}
