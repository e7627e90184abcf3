/*
 * Base dialog for saving images from a list of source items, with a destination naming form on top
 * and the image output controls below. The constructor reads the last used format and quality from
 * the configuration and seeds the controls with the first input resolution. It also binds the
 * extension variable of the destination naming to the chosen format's first extension, and a
 * format combo listener keeps that binding current. Subclasses override onOk to perform the
 * export.
 */
package de.lanteno.mediatool.batch;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.av.Resolution;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.mediatool.GlobalIndexSettings;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.rename.FileNamingForm;
import de.lanteno.mediatool.rename.PreviewComponents;
import de.lanteno.mediatool.rename.RenameSettings;
import de.lanteno.mediatool.stills.StillFrameExportSettings;
import de.lanteno.mediatool.stills.StillFrameExportSettingsIo;
import de.lanteno.mediatool.variables.VariableContext;
import de.lanteno.mediatool.variables.VariableDefinition;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.DialogOptions;

import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageSaveDialog extends ButtonDialog<Void> {
	public final Logger logger = LoggerFactory.getLogger(getClass().getName());
	private final PreviewComponents pickerFactory;
	private DataStore prefs;
	protected final ImageSaveControls controls;
	/**
	 * Naming settings for output files, edited by the naming form and read by the batch worker
	 * when planning target names.
	 */
	public final RenameSettings destination;
	protected final Set<VariableContext> resourceTypes;
	public List<SourceItem> selectedItems;
	/**
	 * Holds the current extension; bound into destination as the extension variable.
	 */
	private final SimpleStringProperty destinationHint;

	public ImageSaveDialog(final Window parent, String title, String okButtonLabel,
		CustomConfigLoader latestCustomConfigHolder, PreviewComponents pickerFactory, Set<VariableContext> resourceTypes, 
		final List<SourceItem> selection, Set<Resolution> inputResolutions) {
		super(parent, title);
		this.pickerFactory = pickerFactory;
		prefs = latestCustomConfigHolder.getSettings();
		this.resourceTypes = resourceTypes;

		this.selectedItems = selection;
		destination = new RenameSettings(resourceTypes);

		StillFrameExportSettings initialSettings = 
				StillFrameExportSettingsIo.loadSettings(latestCustomConfigHolder.getSettings());
		// Replaces any stored size with the first input resolution, so inputResolutions must not
		// be empty here.
		initialSettings.setResolution(inputResolutions.iterator().next());

		controls = new ImageSaveControls(inputResolutions, initialSettings);
		// Settings are built once here only to learn the initially selected format for the
		// extension hint.
		StillFrameExportSettings settings = controls.buildSettings();
		destinationHint = new SimpleStringProperty(settings.getFormat().getExtensions().get(0));
		destination.addVariableBound(VariableDefinition.extension, destinationHint);
		setOkText(okButtonLabel);
	}

	@Override
	protected void buildContent(Container content) {
		int baseGap = 12;
		content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(),
				LayoutConstants.createRowsSpec(baseGap)));

		JLabel destinationLabel = new JLabel(Resources.getText("ImageCreationDialog.Labels.Destination"));
		content.add(destinationLabel, "span");

		final JSeparator separator = new JSeparator();
		content.add(separator, "newline, span, growx, gapbottom 10");

		// The naming form enables OK through these button states while its input is valid.
		final DialogOptions buttonPanel = new DialogOptions();
		// The form edits the shared destination settings for the selected items and gets files
		// through getResult.
		final FileNamingForm fromExistingResourcePanel = pickerFactory
				.create().setInputFiles(selectedItems).setSettings(destination).setOptions(buttonPanel)
				.setFileSupplier(this::getResult).create();
		content.add(fromExistingResourcePanel, "newline, span");

		final JLabel settingsLabel = new JLabel(Resources.getText("ImageCreationDialog.Labels.Settings"));
		content.add(settingsLabel, new CC().span().newline().gapTop(String.valueOf(baseGap+3)));
		final JSeparator separator2 = new JSeparator();
		content.add(separator2, "newline, span, growx, gapbottom 10");

		controls.layoutControls(content);

		// Registered after layout so that switching format replaces the extension value the naming
		// form sees.
		controls.getFormatCombo().addItemListener(e -> {
			refreshDestinationHint();
		});

		// binds the OK button to the form's button states
		setButtonStates(buttonPanel);
	}

	@Override
	protected void onOk() {
		// Passes the destination naming and the item count to the global index setting stored in
		// prefs.
		GlobalIndexSettings.saveGlobalIndexSetting(destination, selectedItems.size(), prefs);
	}

	/**
	 * Rebuilds settings from the controls and takes the first extension of the selected format.
	 */
	protected void refreshDestinationHint() {
		StillFrameExportSettings settings = controls.buildSettings();
		destinationHint.setValue(settings.getFormat().getExtensions().get(0));
	}
}
