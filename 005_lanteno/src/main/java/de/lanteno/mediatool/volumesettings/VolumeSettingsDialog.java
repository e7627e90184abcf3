/*
 * Shows an application-modal dialog with a three-row form; each row pairs a control bound to a
 * VolumeSettingsViewModel property with a label telling where that setting's value comes from. A
 * glass-pane overlay stays visible, and the controls and OK button stay disabled, until the view
 * model's asynchronous writability check finishes and reports writable. Edits flow through the
 * bindings into the view model's config, which resultValue hands back as the dialog result. A help
 * button appears only when the user guide link resource is non-empty, and onHelp opens that link
 * in the system browser.
 */
package de.lanteno.mediatool.volumesettings;

import com.google.common.base.Strings;

import de.lanteno.media.components.mediamanager.IndexPolicy;
import de.lanteno.media.components.mediamanager.StoragePolicy;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Window;
import java.net.URI;

import javafx.beans.binding.StringBinding;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that lets the user edit the technical metadata storage policy, the
 * index policy and the filesystem events setting of a volume.
 */
public class VolumeSettingsDialog extends ButtonDialog<VolumeSettingsConfig> {
    private static final Logger logger = LoggerFactory.getLogger(VolumeSettingsDialog.class);
    /**
     * Read by both getButtons and onHelp; a null or empty value hides the help button and makes
     * onHelp return at once.
     */
    private static final String userGuideLinkKey = "de.lanteno.mediatool.userGuide.volumeSettings";

    private final VolumeSettingsViewModel viewModel;

    @Inject
    public VolumeSettingsDialog(Window parent, VolumeSettingsViewModel viewModel) {
        // getButtons must be static because it runs inside the super call, where no instance
        // method may be invoked and viewModel is not yet assigned.
        super(parent,
              Resources.formatText("VolumeSettingsDialog.Title", viewModel.getProviderName()),
              Dialog.ModalityType.APPLICATION_MODAL,
              getButtons());

        this.viewModel = viewModel;
    }

    private static ButtonType[] getButtons() {
        String userGuideLink = Resources.getString(userGuideLinkKey);
        boolean linkAvailable = !Strings.isNullOrEmpty(userGuideLink);
        // Example: an empty link gives OK, CANCEL and SHORT_MESSAGE, while any non-empty link adds
        // HELP_BUTTON as a fourth button.
        if (linkAvailable) {
            return new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE, ButtonType.HELP_BUTTON};
        }
        return new ButtonType[] {ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE};
    }

    /**
     * Returns the view model's single config instance, so it reflects every edit made so far.
     */
    protected VolumeSettingsConfig getConfig() {
        return viewModel.getConfig();
    }

    @Override
    protected void buildContent(Container contentPane) {
        // loading starts true in the view model, so the overlay covers the form from the start
        // until the writability check completes.
        setGlassPane(new LoadingOverlay());
        Bindings2.componentVisibleBinding((JComponent)this.getGlassPane(), viewModel.loadingProperty());

        setOkText(Resources.getText("VolumeSettingsDialog.Labels.Save"));
        // writable defaults to false, so saving stays impossible until the check reports true;
        // after a failed check it is set to false.
        Bindings2.componentEnabledBinding((JComponent)this.okButton, viewModel.writableProperty());
        // The view model only sets a warning when the volume is not writable; each new value is
        // passed on to setMessage.
        viewModel.warningMessageProperty().addListener((value, oldValue, newValue) -> {
            setMessage(newValue);
        });

        JComboBox<StoragePolicy> techStorageBox = new JComboBox<>(StoragePolicy.values());
        // Each enum constant is labelled via a resource key built from the prefix plus its
        // toString; null renders as an empty label.
        ComboBoxSupport.setLabelFunction(techStorageBox, storagePolicy -> {
            if (storagePolicy == null) {
                return "";
            }
            return Resources.getText("VolumeSettingsDialog.Labels.TechnicalMetadataStoragePolicy." + storagePolicy);
        });
        Bindings2.componentEnabledBinding((JComponent)techStorageBox, viewModel.writableProperty());
        // Selecting an entry updates the view model property, whose listener copies the value into
        // the config.
        Bindings2.comboSelectionBinding(techStorageBox, viewModel.technicalMetadataStoragePolicyProperty());

        JComboBox<IndexPolicy> indexPolicyBox = new JComboBox<>(IndexPolicy.values());
        ComboBoxSupport.setLabelFunction(indexPolicyBox, indexPolicy -> {
            if (indexPolicy == null) {
                return "";
            }
            return Resources.getText("VolumeSettingsDialog.Labels.IndexPolicy." + indexPolicy);
        });
        Bindings2.componentEnabledBinding((JComponent)indexPolicyBox, viewModel.writableProperty());
        Bindings2.comboSelectionBinding(indexPolicyBox, viewModel.indexPolicyProperty());

        JCheckBox hasEventsBox = new JCheckBox(Resources.getText("VolumeSettingsDialog.Labels.HasFilesystemEvents"));
        // Same binding pattern for the boxed Boolean filesystem events flag.
        Bindings2.toggleSelectedBinding(hasEventsBox, viewModel.hasFilesystemEventsProperty());
        Bindings2.componentEnabledBinding((JComponent)hasEventsBox, viewModel.writableProperty());

        // The third row has no label text because the checkbox carries its own.
        FormBuilder.create()
         .layout(LayoutStyle.REGULAR_3_COLUMN_LAYOUT_WITH_SHORT_LABELS)
         .container(contentPane)
         .withBorder(true)
         .resources(Resources.getFactory())
         .row(Resources.getText("VolumeSettingsDialog.Labels.TechnicalMetadataStoragePolicy"),
                 createRow(techStorageBox, viewModel.getTechnicalMetadataStatus()),
                 WidthSize.FULL
         )
         .row(Resources.getText("VolumeSettingsDialog.Labels.IndexPolicy"),
                 createRow(indexPolicyBox, viewModel.getIndexPolicyStatus()),
                 WidthSize.FULL
         )
         .row(null,
                 createRow(hasEventsBox, viewModel.getFilesystemEventsStatus()),
                 WidthSize.FULL
         )
         .build();
    }

    @Override
    protected void onHelp() {
        // The link is read again at click time. A URISyntaxException from a malformed link, or a
        // Desktop failure such as unsupported browsing, is only logged.
        String link = Resources.getString(userGuideLinkKey);
        if (Strings.isNullOrEmpty(link)) {
            return;
        }

        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e) {
            logger.warn("Could not parse and open link {}", link);
        }
    }

    @Override
    protected VolumeSettingsConfig resultValue() {
        return getConfig();
    }

    private JPanel createRow(@Nonnull final JComponent component, @Nonnull final StringBinding comment) {
        JLabel commentLabel = new JLabel();
        Bindings2.labelBinding(commentLabel, comment);
        // Two equal columns: the control on the left and, on the right, the status label bound to
        // the view model's StringBinding.
        MigLayout ml = new MigLayout("fillx,insets 0", "[50%,fill][50%,fill]");
        JPanel panel = new JPanel(ml);
        panel.add(component);
        panel.add(commentLabel);
        return panel;
    }

}
