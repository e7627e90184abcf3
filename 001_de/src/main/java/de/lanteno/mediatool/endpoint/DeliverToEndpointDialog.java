/*
 * Collects delivery settings for one endpoint in a button dialog whose fields are bound two-way to
 * a DeliverToEndpointDialogModel. buildContent lays out the basic fields and a hidden options
 * panel. It leaves out or locks some controls when the endpoint is a FrameIoEndpoint. The Select
 * button starts an EndpointConnectTask that opens a folder picker on the endpoint and writes the
 * picked path back into the model. refreshState enables OK only for settings that can be
 * delivered, and reruns when the output directory, media sending or delivery mode changes. On OK
 * the model is saved, and its createOutput result becomes the dialog's result.
 */
package de.lanteno.mediatool.endpoint;

import com.google.common.base.Strings;

import de.lanteno.content.FsPath;
import de.lanteno.media.components.frameio.endpoint.FrameIoEndpoint;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.folders.FolderActionFactory;
import de.lanteno.mediatool.rename.FileNamingDialog;
import de.lanteno.mediatool.rename.PreviewBuilderFactory;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.TextEllipsis;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;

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

public class DeliverToEndpointDialog extends ButtonDialog {
	/**
	 * This logger is not static; EndpointConnectTask logs through dialog.log.
	 */
	Logger log = LoggerFactory.getLogger(DeliverToEndpointDialog.class);

	private Window owner;
	/**
	 * settings and projectContext are package-visible because EndpointConnectTask reads the
	 * endpoint and output directory, writes the picked folder, and builds its picker from
	 * projectContext.
	 */
	DeliverToEndpointDialogModel settings;
	FolderActionFactory	projectContext;
	private JPanel optionsPanel;
	private JButton showOptionsButton;
	private PreviewBuilderFactory dialogFactory;
	
	@Inject
	public DeliverToEndpointDialog(Window owner, DeliverToEndpointDialogModel settings, FolderActionFactory projectContext, PreviewBuilderFactory dialogFactory) {
		// The window title is formatted with the endpoint's display name.
		super(owner, Resources.formatText("DeliverToEndpointDialog.Title", settings.getEndpoint().getDisplayName()), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);
		this.owner = owner;
		this.settings = settings;
		this.projectContext = projectContext;
		this.dialogFactory = dialogFactory;
		setOkText(Resources.getText("DeliverToEndpointDialog.Buttons.StartDelivery"));
	}
	
	@Override
	protected void buildContent(Container t) {
		// isFrameIo is computed once here and decides which controls exist. refreshState computes
		// the same test again for itself.
		boolean isFrameIo = settings.getEndpoint() instanceof FrameIoEndpoint;
		t.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(9)));

		t.add(UI.createFieldLabel(Resources.getText("DeliverToEndpointDialog.Labels.TitleProject")), UI.rightAlignConstraints().span(2));
		JTextField titleField = new JTextField();
		Bindings2.textBinding(titleField, settings.projectTitleProperty());
		t.add(titleField, "growx, span 4, wrap");

		if (!isFrameIo) {
			t.add(UI.createFieldLabel(Resources.getText("DeliverToEndpointDialog.Labels.Comments")), UI.rightAlignConstraints().span(2));
			JTextArea commentsArea = new JTextArea();
			commentsArea.setRows(3);
			commentsArea.setLineWrap(true);
			commentsArea.setWrapStyleWord(true);
			// For endpoints other than Frame.io, this three-row wrapping area is bound to the
			// model's subclipNameTemplateProperty.
			Bindings2.textBinding(commentsArea, settings.subclipNameTemplateProperty());
			t.add(new JScrollPane(commentsArea), "growx, span 4, wrap");
		}

		t.add(UI.createFieldLabel(Resources.getText("DeliverToEndpointDialog.Labels.DestinationFolder")), UI.rightAlignConstraints().span(2));
		JTextField destinationField = new JTextField();
		// For Frame.io the field is read-only, so the path can only come from Select. The field
		// shows readableOutputDirectoryProperty, while the listener below watches
		// outputDirectoryProperty, the value refreshState checks.
		destinationField.setEditable(!isFrameIo);
		destinationField.setForeground(ThemeConstants.MID_GRAY);
		Bindings2.textBinding(destinationField, settings.readableOutputDirectoryProperty());
		settings.outputDirectoryProperty().addListener((observable, oldValue, newValue) -> refreshState());
		t.add(destinationField, "growx, span 4");
		JButton selectButton = new JButton(Resources.getText("DeliverToEndpointDialog.Buttons.Select"));
		// isFrameIo is passed as overwriteTarget, so for Frame.io the picker also replaces the
		// readable path with the picked resource's name path.
		selectButton.addActionListener(e -> new EndpointConnectTask(this, isFrameIo).execute());
		t.add(selectButton, "wrap");

		JLabel optionsLabel = new JLabel(Resources.getText("DeliverToEndpointDialog.Labels.DeliveryOptions"));
		t.add(optionsLabel, new CC().newline(String.valueOf(LayoutConstants.PANEL_GAP + LayoutConstants.GAP_Y + 5)).span(2));
		// Clicking the header label toggles the options just as the Show Options button does.
		optionsLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				toggleOptions(t);
			}
		});
		showOptionsButton = new JButton(Resources.getText("DeliverToEndpointDialog.Labels.ShowOptions"));
		StyleClasses.addStyleClasses(showOptionsButton, StyleClass.NAKED);
		t.add(showOptionsButton, new CC().span().alignX("right").wrap(String.valueOf(LayoutConstants.GAP_Y + 1)));
		t.add(new JSeparator(), new CC().wrap().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));
		
		// Everything in optionsPanel stays hidden until toggleOptions runs. The panel is added to
		// t as the last row.
		optionsPanel = new JPanel(new MigLayout(LayoutConstants.createLayout(), LayoutConstants.createRowsSpec(9)));
		JCheckBox createFolderBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.CreateDeliveryFolder"));
		Bindings2.toggleSelectedBinding(createFolderBox, settings.createDeliveryFolderProperty());
		optionsPanel.add(createFolderBox, "sizegroup option, span 4");
		
		JComboBox<DeliveryFolderOption> folderOptionBox = new JComboBox<>(new SelectableListModel<>(settings.getDeliveryFolderOptions()));
		ComboBoxSupport.setLabelFunction(folderOptionBox, DeliveryFolderOption::describe);
		Bindings2.comboSelectionBinding(folderOptionBox, settings.selectedFolderOptionProperty());
		optionsPanel.add(folderOptionBox, "sizegroup option, align right, span, wrap");

		JCheckBox clipListBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.GenerateAndUploadClipList"));
		Bindings2.toggleSelectedBinding(clipListBox, settings.generateClipListProperty());
		optionsPanel.add(clipListBox, "sizegroup option, span, wrap");

		JCheckBox shotListBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.GenerateAndUploadShotList"));
		Bindings2.toggleSelectedBinding(shotListBox, settings.generateShotListProperty());
		optionsPanel.add(shotListBox, "sizegroup option, span, wrap");
		
		JCheckBox metaDataBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddDescriptiveMetaData"));
		Bindings2.toggleSelectedBinding(metaDataBox, settings.addDescriptiveMetaDataProperty());
		// With a sidecar checkbox to follow, the metadata box spans four cells and shares its row.
		// Frame.io has no sidecar box, so the metadata box takes the whole row.
		if (!isFrameIo) {
			optionsPanel.add(metaDataBox, "sizegroup option, span 4");
		} else {
			optionsPanel.add(metaDataBox, "sizegroup option, span, wrap");
		}
		if (!isFrameIo) {
			JCheckBox sidecarBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.SendDescriptiveMetaDataAsSidecarFiles"));
			Bindings2.toggleSelectedBinding(sidecarBox, settings.sendDescriptiveMetaDataProperty());
			// The sidecar option can be changed only while descriptive metadata is being added.
			Bindings2.componentEnabledBinding(sidecarBox, settings.addDescriptiveMetaDataProperty());
			optionsPanel.add(sidecarBox, "sizegroup option, align right, span, wrap");
		}
		
		JCheckBox fcpxxmlBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddFCPXXML"));
		Bindings2.toggleSelectedBinding(fcpxxmlBox, settings.addFCPXXMLProperty());
		// These rows use MigLayout's sizegroupy, which groups only the heights, while the other
		// rows use sizegroup for both dimensions.
		optionsPanel.add(fcpxxmlBox, "sizegroupy option, span, wrap");
		
		JCheckBox fcpxmlBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.AddFCPXML"));
		Bindings2.toggleSelectedBinding(fcpxmlBox, settings.addFCPXMLProperty());
		optionsPanel.add(fcpxmlBox, "sizegroupy option, span, wrap");
		
		if (!isFrameIo) {
			JCheckBox sendMediaBox = new JCheckBox(Resources.getText("DeliverToEndpointDialog.Labels.SendMediaFiles"));
			Bindings2.toggleSelectedBinding(sendMediaBox, settings.sendMediaFilesProperty());
			optionsPanel.add(sendMediaBox, "sizegroupy option, span, wrap");
			// Toggling media sending can make the subclip check in refreshState pass or fail, so
			// the state is rechecked.
			sendMediaBox.addActionListener(e -> refreshState());
		}
		
		JComboBox<UploadMode> deliveryModeBox = new JComboBox<>(UploadMode.values());
		ComboBoxSupport.setLabelFunction(deliveryModeBox, s -> Resources.getText("DeliverToEndpointDialog.Labels.DeliveryMode." + s.getLabel()));
		Bindings2.comboSelectionBinding(deliveryModeBox, settings.deliveryModeProperty());
		// Frame.io has no send-media checkbox, so there the mode box is not tied to
		// sendMediaFiles.
		if (!isFrameIo) {
			Bindings2.componentEnabledBinding(deliveryModeBox, settings.sendMediaFilesProperty());
		}
		optionsPanel.add(deliveryModeBox, "sizegroup option, span 4");
		// The delivery mode takes part in the subclip check, so each selection reruns
		// refreshState.
		deliveryModeBox.addActionListener(e -> refreshState());
		JComboBox<Preset> transcodingPresetBox = new JComboBox<>(new SelectableListModel<>(settings.getTranscodingPresets()));
		Bindings2.comboSelectionBinding(transcodingPresetBox, settings.transcodingPresetProperty());
		Bindings2.componentEnabledBinding(transcodingPresetBox, settings.getTranscodingEnabledBinding());
		// A null preset, such as no selection, is shown with no label text.
		ComboBoxSupport.setLabelFunction(transcodingPresetBox, s -> s != null ? s.getName() : null);
		optionsPanel.add(transcodingPresetBox, "sizegroup option, align right, span, wrap");
		JLabel exampleLabel = new JLabel();
		exampleLabel.setForeground(ThemeConstants.MID_GRAY);
		// The example file name is shortened to half the dialog width
		StringBinding exampleBinding = Bindings.createStringBinding(() -> {
			return TextEllipsis.ellipsize(settings.getFilenameBinding().getValue(), getFontMetrics(exampleLabel.getFont()), t.getWidth() / 2);
		}, settings.getFilenameBinding());
		Bindings2.labelBinding(exampleLabel, Bindings.concat(Resources.getText("FileNamingForm.Labels.FileNameExample") + ": ", exampleBinding));
		JButton transcodingNamingButton = new JButton(Resources.getText("DeliverToEndpointDialog.Buttons.TranscodingFileNaming"));
		transcodingNamingButton.addActionListener(e -> {
			// opt is handed to the naming dialog and stored back into the model only when that
			// dialog closes with OK.
			RenameSettings opt = settings.getActiveFileNaming();
			FileNamingDialog namingDialog = dialogFactory.create().setInputFiles(settings.getFileItems()).setSettings(opt).setOwner(this).create();
			namingDialog.setTitle(Resources.getText("DeliverToEndpointDialog.Dialogs.FileNamingDialog.Title"));
			boolean ok = namingDialog.showDialog() == DialogResult.OK;
			if (ok) {
				settings.setActiveFileNaming(opt);
			}
		});
		Bindings2.componentEnabledBinding(transcodingNamingButton, settings.getTranscodingEnabledBinding());
		optionsPanel.add(exampleLabel, "span, split, align right");
		optionsPanel.add(transcodingNamingButton);
		
		optionsPanel.setVisible(false);
		t.add(optionsPanel);
		showOptionsButton.addActionListener(e -> toggleOptions(t));
		
		// The first refreshState sets the OK button and message before the dialog is shown.
		refreshState();
	}

	/**
	 * Flips the options panel, swaps the button text between Hide and Show, and revalidates.
	 * Packing and re-centring on owner run later through invokeLater, after the current event.
	 */
	private void toggleOptions(Container t) {
		boolean show = !optionsPanel.isVisible();
		optionsPanel.setVisible(show);
		showOptionsButton.setText(Resources.getText("DeliverToEndpointDialog.Labels." + (show ? "HideOptions" : "ShowOptions")));
		t.revalidate();
		SwingUtilities.invokeLater(() -> {
			UI.packWindow(t);
			setLocationRelativeTo(owner);
		});
	}
	
	/**
	 * Checks in order, and the first failure sets a message, disables OK and returns. For example,
	 * with media sending on, mode SUBCLIPS and no subclip transcoding, it shows
	 * NoSubclipsAvailable, and the Frame.io path check is never reached.
	 */
	private void refreshState() {
		if (settings.isSendMediaFiles() && UploadMode.SUBCLIPS.equals(settings.getDeliveryMode()) && !settings.isSubclipTranscoding()) {
			setMessage(Resources.getText("DeliverToEndpointDialog.Labels.NoSubclipsAvailable"));
			setOkEnabled(false);
			return;
		}
		boolean isFrameIo = settings.getEndpoint() instanceof FrameIoEndpoint;
		String outputDirectory = settings.outputDirectoryProperty().get();
		// A null or empty output directory gives a null path, which fails the Frame.io check.
		FsPath path = !Strings.isNullOrEmpty(outputDirectory) ? FsPath.of(outputDirectory) : null;
		// Frame.io deliveries need a destination path with at least one element
		if (isFrameIo && (path == null || path.size() < 1)) {
			setMessage(Resources.getText("DeliverToEndpointDialog.Labels.PathNotValid"));
			setOkEnabled(false);
			return;
		}
		// Only settings that pass every check clear the message and enable OK.
		clearMessage();
		setOkEnabled(true);
	}
	
	@Override
	public void pack() {
		super.pack();
		// After each pack the filename binding is invalidated, so the example label is ellipsized
		// again for the new container width.
		settings.getFilenameBinding().invalidate();
	}

	@Override
	protected void onOk() {
		// The model is saved before the base class handles OK.
		settings.save();
		super.onOk();
	}
	
	/**
	 * Each call builds a new request from the model's current values.
	 */
	protected DeliveryRequest getOptions() {
		return settings.createOutput();
	}
	
	@Override
	protected Object resultValue() {
		return getOptions();
	}
	
}
