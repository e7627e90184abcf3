/*
 * Builds the dialog where the user fills in delivery details for one endpoint and chooses options
 * before starting a delivery. Every control is bound to a property of DeliveryDialogModel. Changes
 * to the title, custom field, output directory, media sending and delivery mode call refreshState,
 * which sets the message line and decides whether OK is enabled. The destination folder is picked
 * through ConnectTask, which uses the package-visible log, model and endpointManager fields. The
 * options panel starts hidden behind a toggle button. On close the model saves its settings, and
 * the dialog's value is the request the model builds.
 */
package de.lanteno.mediatool.delivery;

import com.google.common.base.Strings;

import de.lanteno.media.components.transcoding.TranscodingPreset;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.FxBindings;
import de.lanteno.swing.Layouts;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.ListComboBoxModel;
import de.lanteno.swing.TextFitter;
import de.lanteno.swing.dialog.DialogFeature;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.dialog.StandardDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliverToEndpointDialog extends StandardDialog {

    /**
     * An instance logger left package-visible so ConnectTask can log connection failures through
     * the dialog.
     */
    Logger log = LoggerFactory.getLogger(DeliverToEndpointDialog.class);

    private Window owner;

    /**
     * Package-visible so ConnectTask can build the directory chooser for the endpoint's file
     * system.
     */
    de.lanteno.mediatool.folders.ComponentBuilderFactory endpointManager;

	private de.lanteno.mediatool.naming.ClipStore engineFactory;

    /**
     * Holds all form state; ConnectTask reads the endpoint from it and writes the chosen output
     * directory back to it.
     */
    DeliveryDialogModel model;

    private JPanel optionsPanel;
    private JButton optionsButton;
    /**
     * Stored at layout time so refreshState can name the missing field in its message;
     * customFieldLabel is set only when the custom field is shown.
     */
    private String fieldLabel;
    private String customFieldLabel;

    @Inject
	public DeliverToEndpointDialog(final Window owner, DeliveryDialogModel model,
			de.lanteno.mediatool.folders.ComponentBuilderFactory endpointManager, de.lanteno.mediatool.naming.ClipStore engineFactory) {
        super(owner, Resources.formatText("DeliverToEndpointDialog.Title", model.getEndpoint().getName()),
                DialogFeature.OK_BUTTON, DialogFeature.CANCEL_BUTTON, DialogFeature.SHORT_MESSAGE);
        this.owner = owner;
        this.model = model;
        this.endpointManager = endpointManager;
		this.engineFactory = engineFactory;
        setOkButtonText(Resources.getText("DeliverToEndpointDialog.Buttons.StartDelivery"));
    }

    @Override
    protected void layoutContent(Container wrapperPanel) {
		// Nine columns: labels take 2 and fields 4, which leaves room for the Select button beside
		// the destination field.
		wrapperPanel.setLayout(new MigLayout(Layouts.dialogConstraints(), Layouts.columns(9)));

		fieldLabel = model.getFolderTitle();
        wrapperPanel.add(UI.createLabel(fieldLabel), UI.labelConstraints().span(2));
        JTextField title = new JTextField();
        FxBindings.bind(title, model.titleProperty());
        // Each edit to the title re-runs refreshState, because a required empty title disables OK.
        model.titleProperty().addListener((o, ov, nv) -> refreshState() );
        wrapperPanel.add(title, "growx, span 4, wrap");

        // The custom field row exists only when the model asks for it; its label falls back to a
        // resource text when the configured label is null or empty.
        if(model.showCustomField1Property().get()) {
            customFieldLabel = model.customField1LabelProperty().get();
            customFieldLabel = Strings.isNullOrEmpty(model.customField1LabelProperty().get()) ? Resources.getText("DeliverToEndpointDialog.Labels.CustomField1") : model.customField1LabelProperty().get();
            wrapperPanel.add(UI.createLabel(customFieldLabel), UI.labelConstraints().span(2));
            JTextField customField1 = new JTextField();
            FxBindings.bind(customField1, model.customField1ValueProperty());
            wrapperPanel.add(customField1, "growx, span 4, wrap");
            model.customField1ValueProperty().addListener((o, ov, nv) -> refreshState() );
        }

        // Comments are bound to the model but do not trigger refreshState, because no rule there
        // checks them.
        if(model.showCommentFieldProperty().get()) {
            wrapperPanel.add(UI.createLabel(Resources.getText("DeliverToEndpointDialog.Labels.Comments")), UI.labelConstraints().span(2));
            JTextArea comments = new JTextArea();
            comments.setRows(3);
            comments.setLineWrap(true);
            comments.setWrapStyleWord(true);
            FxBindings.bind(comments, model.commentsProperty());
            wrapperPanel.add(new JScrollPane(comments), "growx, span 4, wrap");

        }

        // select directory
        wrapperPanel.add(UI.createLabel(Resources.getText("DeliverToEndpointDialog.Labels.DestinationFolder")), UI.labelConstraints().span(2));

        ChangeListener actionChangeListener = (o, os, ns) -> refreshState();
        JTextField outputDirectory = new JTextField();
        outputDirectory.setEditable(true);
        // The text field shows the readable form of the directory, while the listener watches the
        // raw outputDirectory property that ConnectTask writes.
        outputDirectory.setForeground(Theme.GRAY_119);
        FxBindings.bind(outputDirectory, model.readableOutputDirectoryProperty());
        model.outputDirectoryProperty().addListener(actionChangeListener);
        wrapperPanel.add(outputDirectory, "growx, span 4");
        JButton connectButton = new JButton(Resources.getText("DeliverToEndpointDialog.Buttons.Select"));
        // Each click starts a new ConnectTask; the chooser opens only after the background connect
        // succeeds.
        connectButton.addActionListener(e -> {
            new ConnectTask(this).execute();
        });
        wrapperPanel.add(connectButton, "wrap");



        // add output options
        JLabel optionsLabel = new JLabel(Resources.getText("DeliverToEndpointDialog.Labels.DeliveryOptions"));
        // Starts a new row whose top gap is the section gap plus the row gap plus 5, which sets
        // the options header apart from the fields above.
        wrapperPanel.add(optionsLabel, new CC().newline(String.valueOf(Layouts.SECTION_GAP + Layouts.ROW_GAP + 5)).span(2));
        optionsLabel.addMouseListener(new OptionsLabelListener(this, wrapperPanel));
        optionsButton = new JButton(Resources.getText("DeliverToEndpointDialog.Labels.ShowOptions"));
        StyleClassUtils.addStyleClasses(optionsButton, StyleClass.NAKED);
        wrapperPanel.add(optionsButton, new CC().span().alignX("right").wrap(String.valueOf(Layouts.ROW_GAP + 1)));
        wrapperPanel.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(Layouts.SECTION_GAP)));

        // all options
		optionsPanel = new JPanel(new MigLayout(Layouts.panelConstraints(), Layouts.columns(9)));

        // create delivery folder

        JCheckBox createDeliveryFolder = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.CreateDeliveryFolder"));
        FxBindings.bind(createDeliveryFolder, model.createDeliveryFolderProperty());
        optionsPanel.add(createDeliveryFolder, "sizegroup option, span 4");

        JComboBox<DeliveryFolderOption> folderOptions = new JComboBox(new ListComboBoxModel<>(model.getFolderOptions()));
        ComboBoxes.setLabelProvider(folderOptions, DeliveryFolderOption::describe);
        FxBindings.bind(folderOptions, model.selectedFolderOptionProperty());
        optionsPanel.add(folderOptions, "sizegroup option, align right, span, wrap");

        // clip list
        JCheckBox clipList = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.GenerateAndUploadClipList"));
        FxBindings.bind(clipList, model.generateClipListProperty());
        optionsPanel.add(clipList, "sizegroup option, span, wrap");

        // shot list
        JCheckBox shotList = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.GenerateAndUploadShotList"));
        FxBindings.bind(shotList, model.generateShotListProperty());
        optionsPanel.add(shotList, "sizegroup option, span, wrap");

        // descriptive metadata
        JCheckBox descriptiveMetaData = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddDescriptiveMetaData"));
        FxBindings.bind(descriptiveMetaData, model.addDescriptiveMetadataProperty());
        JCheckBox exportDeliveryXml = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddDeliveryXML"));
        FxBindings.bind(exportDeliveryXml, model.addDeliveryXmlProperty());
        optionsPanel.add(descriptiveMetaData, "sizegroup option, span 4");
        JCheckBox sendSidecars = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.SendDescriptiveMetaDataAsSidecarFiles"));
        FxBindings.bind(sendSidecars, model.sendMetadataSidecarsProperty());
        // The sidecar checkbox is enabled only while descriptive metadata is checked.
        FxBindings.bindEnabled(sendSidecars, model.addDescriptiveMetadataProperty());
        optionsPanel.add(sendSidecars, "sizegroup option, align right, span, wrap");
        optionsPanel.add(exportDeliveryXml, "sizegroup option, span, wrap");

        // FCPX XML
		JCheckBox exportFcpXml = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddFCPXXML"));
		FxBindings.bind(exportFcpXml, model.addFcpXmlProperty());
		optionsPanel.add(exportFcpXml, "sizegroupy option, span, wrap");

        // FCP XML
		JCheckBox exportFcpXmlFiles = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddFCPXML"));
		FxBindings.bind(exportFcpXmlFiles, model.addFcpXmlFileProperty());
		optionsPanel.add(exportFcpXmlFiles, "sizegroupy option, span, wrap");

        // transfer media files
        JCheckBox sendMediaFiles = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.SendMediaFiles"));
        FxBindings.bind(sendMediaFiles, model.sendMediaFilesProperty());
        optionsPanel.add(sendMediaFiles, "sizegroupy option, span, wrap");
		// Sending media and the delivery mode both feed the subclip rule in refreshState, so a
		// change to either re-checks the dialog state.
		sendMediaFiles.addActionListener(e -> {
			refreshState();
		});

        // delivery mode
        JComboBox<DeliveryMode> deliveryMode = new JComboBox(DeliveryMode.values());
        ComboBoxes.setLabelProvider(deliveryMode, (m) -> Resources.getText("DeliverToEndpointDialog.Labels.DeliveryMode." + m.getLabel()));
		FxBindings.bind(deliveryMode, model.deliveryModeProperty());
        FxBindings.bindEnabled(deliveryMode, model.deliveryModeEnabledBinding());
        optionsPanel.add(deliveryMode, "sizegroup option, span 4");
		deliveryMode.addActionListener(e -> {
			refreshState();
		});

		// transcoding presets
        JComboBox<TranscodingPreset> presets = new JComboBox(new ListComboBoxModel<>(model.getTranscodingPresets()));
        FxBindings.bind(presets, model.transcodingPresetProperty());
        FxBindings.bindEnabled(presets, model.transcodingPresetEnabledBinding());
        ComboBoxes.setLabelProvider(presets, (m) -> m != null ? m.getName() : null);
        optionsPanel.add(presets, "sizegroup option, align right, span, wrap");

        // filename rendering
        JLabel filenameExampleLabel = new JLabel();
        filenameExampleLabel.setForeground(Theme.GRAY_119);
        // The preview is the resource label followed by the model's filename preview, shortened by
        // TextFitter to half the wrapper width in the label's font metrics. For a wrapper 600
        // pixels wide, the preview is fitted to 300 pixels. It is recomputed when the preview
        // binding changes or is invalidated, as pack does.
        FxBindings.bindText(filenameExampleLabel, Bindings.concat(Resources.getText("FileNamingForm.Labels.FileNameExample") + ": ", Bindings.createStringBinding(() -> TextFitter.fit(model.filenamePreviewBindingGetter().getValue(), getFontMetrics(filenameExampleLabel.getFont()), wrapperPanel.getWidth()/2), model.filenamePreviewBindingGetter())));
        JButton fileNamingButton = new JButton(Resources.getText("DeliverToEndpointDialog.Buttons.TranscodingFileNaming"));
        fileNamingButton.addActionListener(e -> {
			// The settings object goes to the naming dialog together with the clips and is stored
			// back in the model only when that dialog returns OK; any other result skips
			// setFileNamingSettings.
			de.lanteno.mediatool.naming.FileNamingSettings settingsCopy = model.getFileNamingSettings();
			if (engineFactory.newDialog().clips(model.getClips()).settings(settingsCopy).owner(this).title(Resources.getText("DeliverToEndpointDialog.Dialogs.FileNamingDialog.Title")).build().showDialog() == DialogResult.OK) {
				model.setFileNamingSettings(settingsCopy);
			}
        });
        // The naming button follows transcodingEnabledBinding, so it is usable only while the
        // model reports transcoding as enabled.
        FxBindings.bindEnabled(fileNamingButton, model.transcodingEnabledBinding());
        optionsPanel.add(filenameExampleLabel, "span, split, align right");
        optionsPanel.add(fileNamingButton);

        // The options start hidden; toggleOptions shows them and repacks the window.
        optionsPanel.setVisible(false);

        wrapperPanel.add(optionsPanel);

        // listeners
        optionsButton.addActionListener(e -> {
            toggleOptions(wrapperPanel);
        });
        // Runs once after all bindings exist, so the message and the OK state match the model's
        // initial values before any edit.
        refreshState();
    }

    private void toggleOptions(Container wrapperPanel) {

            boolean show = !optionsPanel.isVisible();
            optionsPanel.setVisible(show);
            optionsButton.setText(Resources.getText("DeliverToEndpointDialog.Labels." + (show ? "HideOptions" : "ShowOptions")));
            wrapperPanel.revalidate();
            // Packing is deferred to a later event so that it measures the layout after
            // revalidate. The window is then re-centred on the owner because its size has changed.
            SwingUtilities.invokeLater(() -> {
                UI.packWindow(wrapperPanel);
                setLocationRelativeTo(owner);
            });
    }

    private void refreshState() {
        log.debug("Checking dialog state");

		// The rules are checked in order and the first match wins. With media sending on, SUBCLIPS
		// mode and no subclip selection, the subclip message shows even if the title is also
		// empty. Only when no rule matches is the message cleared and OK enabled.
		if(model.isSendMediaFiles() && DeliveryMode.SUBCLIPS.equals(model.getDeliveryMode()) && !model.hasSubclipSelection()) {
			showMessage(Resources.getText("DeliverToEndpointDialog.Labels.NoSubclipsAvailable"));
			setOkEnabled(false);
		} else if(model.titleRequiredProperty().get() && Strings.isNullOrEmpty(model.titleProperty().get())) {
            showMessage(Resources.formatText("DeliverToEndpointDialog.Labels.FieldRequired", fieldLabel));
            setOkEnabled(false);
        } else if(model.customField1RequiredProperty().get() && Strings.isNullOrEmpty(model.customField1ValueProperty().get())) {
            showMessage(Resources.formatText("DeliverToEndpointDialog.Labels.FieldRequired", customFieldLabel));
            setOkEnabled(false);
        } else {
            clearMessage();
            setOkEnabled(true);
        }
    }

    @Override
    public void pack() {
        super.pack();
		// Invalidating the preview after every pack makes the filename example refit to the new
		// wrapper width.
		model.filenamePreviewBindingGetter().invalidate();
    }

    @Override
    protected void onClose() {
        // Dialog settings are saved before the base class handles the close.
        model.saveDialogSettings();
        super.onClose();
    }

    /**
     * Builds the delivery request from the model; getValue returns it as the dialog's result.
     */
    protected DialogOptions getOptions() {
        return model.buildRequest();
    }

    @Override
    protected Object getValue() {
        return getOptions();
    }

}
