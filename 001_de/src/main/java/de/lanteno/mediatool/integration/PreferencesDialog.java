/*
 * Builds the modeless preferences window as a set of tabs, each a panel handed the injected
 * services it works with. The constructor only stores those services, taking the settings data
 * store out of the config loader, and relabels the single button. The panels themselves are
 * created in buildContent. Several panels share the same data store instance, and two tabs appear
 * only when the feature store reports the matching features enabled.
 */
package de.lanteno.mediatool.integration;

import de.lanteno.datastore.DataStore;
import de.lanteno.core.feature.AppStore;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.endpoint.EndpointRegistry;
import de.lanteno.media.components.endpoint.ProtocolType;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.transcode.PresetManager;
import de.lanteno.mediatool.GeneralPreferencesPanel;
import de.lanteno.mediatool.RemovableDevicesPanel;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialogs.TagsPanel;
import de.lanteno.mediatool.endpoint.TransferPreferencesPanel;
import de.lanteno.mediatool.lut.LutSyncService;
import de.lanteno.mediatool.services.AddonFeature;
import de.lanteno.mediatool.transcoding.PresetsPanel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesDialog extends ButtonDialog<Void> {
  private static final Logger log = LoggerFactory.getLogger(PreferencesDialog.class);
  private final IntegrationsModel settings;
  private final DescriptiveMetadataStore library;
  private final DataStore formats;
  private final PresetManager converter;
  private final EndpointRegistry metadata;
  private final LutSyncService pathConfig;
  private final IntegrationContextFactory integrations;
  private final SwingApplication transfers;
  private final AppStore features;

  @Inject
  public PreferencesDialog(Window owner, IntegrationsModel settings, SwingApplication transfers, AppStore features, DescriptiveMetadataStore library, CustomConfigLoader formats, PresetManager converter, EndpointRegistry metadata, LutSyncService pathConfig, IntegrationContextFactory integrations) {
    // MODELESS, so other windows of the application stay usable while this one is open. Only one
    // button is created, and its text is replaced with the Close label below.
    super(owner, Resources.getText("PreferencesDialog.Title"), Dialog.ModalityType.MODELESS, ButtonType.OK_BUTTON);
    this.settings = settings;
    this.transfers = transfers;
    this.features = features;
    // Only the loader's settings store is kept. That one instance is passed to the General,
    // Conversion, Removable Devices, Transfer and Advanced panels.
    this.formats = formats.getSettings();
    this.converter = converter;
    this.library = library;
    this.metadata = metadata;
    this.pathConfig = pathConfig;
    this.integrations = integrations;
    setOkText(Resources.getText("PreferencesDialog.Buttons.Close"));
  }

  /**
   * Package-visible helper that shows a modal information message with the localized restart title
   * and text. The call returns once the user dismisses it.
   */
  static void showRestartMessage(Component parent) {
    JOptionPane.showMessageDialog(parent, Resources.getText("PreferencesDialog.MessageDialogs.Restart.Message"), Resources.getText("PreferencesDialog.MessageDialogs.Restart.Title"), JOptionPane.INFORMATION_MESSAGE);
  }

  @Override
  protected void buildContent(Container container) {
    container.setLayout(new BorderLayout());
    // Tab order follows the addTab calls: General, Tags, Conversion and Removable Devices always
    // come first, and Advanced always comes last.
    final JTabbedPane p = new JTabbedPane();
    container.add(p, BorderLayout.CENTER);
    p.addTab(Resources.getText("PreferencesDialog.Tabs.General"), new GeneralPreferencesPanel(transfers, formats, pathConfig));
    p.addTab(Resources.getText("PreferencesDialog.Tabs.Tags"), new TagsPanel(library));
    p.addTab(Resources.getText("PreferencesDialog.Tabs.Conversion"), new PresetsPanel(converter, formats));
    p.addTab(Resources.getText("PreferencesDialog.Tabs.RemovableDevices"), new RemovableDevicesPanel(formats, features));
    // The Transfer tab is added only if at least one ProtocolType value is enabled as a feature.
    // It receives this dialog as its first argument.
    if (features.isAnyFeatureEnabled(ProtocolType.values())) {
      p.addTab(Resources.getText("PreferencesDialog.Tabs.Transfer"), new TransferPreferencesPanel(this, metadata, transfers, formats, features));
    }
    // The Integrations tab needs at least one of these two features. Its panel is a fresh context
    // made by the factory each time buildContent runs.
    if (features.isEnabled(ProtocolType.FRAME_IO) || features.isEnabled(AddonFeature.ARCHIWARE_P5)) {
      p.addTab(Resources.getText("PreferencesDialog.Tabs.Integrations"), integrations.createContext().create());
    }
    p.addTab(Resources.getText("PreferencesDialog.Tabs.Advanced"), new AdvancedPreferencesTab(formats, features, library));
  }
}
