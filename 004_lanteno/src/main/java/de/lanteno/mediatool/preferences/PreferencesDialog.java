/*
 * Modeless preferences window whose only button is OK, relabeled Close, with injected settings
 * services used to build one tab per settings area. The device settings store is taken from the
 * config loader once, at construction. The general, conversion, devices, transfer and advanced
 * tabs all share that store. Licensing checks on the feature checker decide whether the transfer
 * and integrations tabs appear. The visible tabs therefore depend on the license state when
 * buildContent runs.
 */
package de.lanteno.mediatool.preferences;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.features.FeatureChecker;
import de.lanteno.datastore.DataStore;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.ingest.ImportService;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.transfer.PanelService;
import de.lanteno.media.components.transfer.ServiceType;
import de.lanteno.mediatool.PlaceTarget.TagsTab;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.delivery.TransferTab;
import de.lanteno.mediatool.lutmenu.LutSyncService;
import de.lanteno.mediatool.services.FeatureFlag;
import de.lanteno.mediatool.transcoding.ConversionSettingsTab;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import javax.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferencesDialog extends ButtonDialog<Void> {

    private static final Logger LOG = LoggerFactory.getLogger(PreferencesDialog.class);
    private final VideoStreamHolder tabs;
    private final DescriptiveMetadataStore mediaSettings;
    private final DataStore userDeviceSettings;
    private final ImportService conversionSettings;
    private final PanelService transferSettings;
    private final LutSyncService lutSettings;
    private final ServiceRegistry serviceRegistry;
    private final SwingApplication generalSettings;
    private final FeatureChecker deviceRegistry;

    @Inject
    public PreferencesDialog(final Window window,
                             final VideoStreamHolder tabs,
                             final SwingApplication generalSettings,
                             final FeatureChecker deviceRegistry,
                             final DescriptiveMetadataStore mediaSettings,
                             final CustomConfigLoader userDeviceSettings,
                             final ImportService conversionSettings,
                             final PanelService transferSettings,
                             final LutSyncService lutSettings,
                             final ServiceRegistry serviceRegistry) {
        super(window, Resources.getString("PreferencesDialog.Title"), Dialog.ModalityType.MODELESS, ButtonType.OK_BUTTON);
        this.tabs = tabs;
        this.generalSettings = generalSettings;
        this.deviceRegistry = deviceRegistry;
        // Only the settings store is kept, fetched once here; every tab built later shares this
        // same instance.
        this.userDeviceSettings = userDeviceSettings.getSettings();
        this.conversionSettings = conversionSettings;
        this.mediaSettings = mediaSettings;
        this.transferSettings = transferSettings;
        this.lutSettings = lutSettings;
        this.serviceRegistry = serviceRegistry;
        // With OK as the only button, this relabeling makes it serve to close the window.
        setOkButtonText(Resources.getString("PreferencesDialog.Buttons.Close"));
    }

    /**
     * Message type 1 is JOptionPane's INFORMATION_MESSAGE.
     */
    private static void showRestartMessage(Component c) {
        JOptionPane.showMessageDialog(c,
                Resources.getString("PreferencesDialog.MessageDialogs.Restart.Message"),
                Resources.getString("PreferencesDialog.MessageDialogs.Restart.Title"),
                1);
    }

    @Override
    protected void buildContent(final Container contentPane) {
        contentPane.setLayout(new BorderLayout());
        JTabbedPane tabbedPane = new JTabbedPane();
        contentPane.add(tabbedPane, BorderLayout.CENTER);

        // Tab order follows these calls: general, tags, conversion and devices, then transfer and
        // integrations when licensed, and advanced last.
        tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.General"), new GeneralSettingsTab(generalSettings, userDeviceSettings, lutSettings));
        tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Tags"), new TagsTab(mediaSettings));
        tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Conversion"),
                new ConversionSettingsTab(conversionSettings, userDeviceSettings));
        tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Devices"), new DevicesTab(userDeviceSettings, deviceRegistry));
        // The checker is given every service type in one call, and its answer decides whether the
        // transfer tab is added.
        if (deviceRegistry.isLicensed(ServiceType.values())) {
            tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Transfer"),
                    new TransferTab(this, transferSettings, generalSettings, userDeviceSettings, deviceRegistry));
        }
        // Integrations are added when either of the two checks passes; the tab's component is
        // supplied by the service registry.
        if (deviceRegistry.isLicensed(ServiceType.FRAME_IO) || deviceRegistry.isLicensed(FeatureFlag.ARCHIWARE_P5)) {
            tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Integrations"), serviceRegistry.getIntegrations().getComponent());
        }
        tabbedPane.addTab(Resources.getString("PreferencesDialog.Tabs.Advanced"), new AdvancedTab(userDeviceSettings, deviceRegistry, mediaSettings));
    }
}
