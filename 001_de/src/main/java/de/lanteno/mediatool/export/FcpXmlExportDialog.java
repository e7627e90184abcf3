/*
 * Builds the body of a modal dialog that edits the model's FCPXML export configuration, then
 * returns that configuration object itself as the dialog result. Each control is bound to a
 * property of model.getConfig(), so the config is the state shared by the controls, the listeners
 * and the caller. The library combo holds LocationStatus entries and File entries, and it stays in
 * step with the output file property in both directions. A loading overlay covers the dialog until
 * the model publishes a validation result. That result can reveal the rejects row and re-check the
 * message line. OK saves the settings before the dialog closes.
 */
package de.lanteno.mediatool.export;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.content.FsPath;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.media.components.export.UriPaths;
import de.lanteno.media.components.export.fcpxml.ExportOptions;
import de.lanteno.media.components.export.fcpxml.ItemMetadataSummary;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.LoadingOverlay;
import de.lanteno.mediatool.Resources;
import de.lanteno.process.Platform;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ListChangeListener;

import javax.inject.Inject;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;

public class FcpXmlExportDialog extends ButtonDialog {

	/**
	 * Name of the form row that holds the rejects checkbox; the row is looked up by this name
	 * after the form is built, to hide or show its components.
	 */
	private static final String REJECTS_KEY = "rejectsChk";
	private final ExportDialogModel model;

	@Inject
	public FcpXmlExportDialog(final Window parentWindow, SwingApplication app, ExportDialogModel model) {
		// The title, and the OK text below, both depend on isSendTo, so one dialog class serves
		// both send-to and export.
		super(parentWindow, Resources.getText(model.isSendTo() ? "ExportFcpXXmlDialog.Title.SendTo"
				: "ExportFcpXXmlDialog.Title.Export"), Dialog.ModalityType.APPLICATION_MODAL,
				ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);

		setOkText(Resources
				.getText(model.isSendTo() ? "ExportFcpXXmlDialog.Buttons.SendTo" : "ExportFcpXXmlDialog.Buttons.Export"));
		this.model = model;
		this.model.addErrorListener((p, ov, e) -> ErrorDialogs.showError(app, parentWindow, (Exception) e));
		// Any change to copyMedia re-evaluates the message line, as does each new validation
		// result.
		this.model.getConfig().getCopyMedia().addListener((p, ov, nv) -> {
			checkSubclipsOverlap();
		});
	}

	@Override
	protected void buildContent(Container pane) {
		// The overlay stays visible until the validation listener at the end of buildContent
		// receives a non-null result.
		setGlassPane(new LoadingOverlay());
		getGlassPane().setVisible(true);

		// Export target. ///

		final SelectableListModel libraryModel = new SelectableListModel<>();
		final JComboBox library = new JComboBox<>(libraryModel);
		Bindings2.comboItemsBinding(library, model.getLocations());

		// LocationStatus entries are labelled through a resource key built from their label
		// suffix. File entries show their name without its extension, so "Clips.fcpbundle" shows
		// as "Clips".
		ComboBoxSupport.setLabelFunction(library, (value) -> {
			if (value == null) {
				return "";
			} else if (value instanceof LocationStatus) {
				return Resources.getText("ExportFcpXXmlDialog.FCPXLibraryOption." + ((LocationStatus) value).getLabel());
			} else if (value instanceof File) {
				return FilenameUtils.removeExtension(((File) value).getName());
			} else {
				model.getLogger().debug("Value is neither of type FCPXLibraryOption nor File.", value);
				return value.toString();
			}
		});

		// A separator is drawn at NONE only when the combo holds more than two entries.
		ComboBoxSupport.setSeparatorPredicate(library, (o, i) -> {
			return library.getModel().getSize() > 2 && (LocationStatus.NONE.equals(o));
		});
		library.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (e.getItem().equals(LocationStatus.LOCATE)) {
					// The chooser opens after the current selection event has finished, because
					// the code below changes the combo selection again.
					SwingUtilities.invokeLater(() -> {
						final FileDialog chooser = UI.createFileDialog(library);
						chooser.setFilenameFilter((dir, name) -> {
							// Only names ending in "fcpbundle" are offered.
							return name.endsWith("fcpbundle");
						});
						UI.chooseDirectory(chooser);
						final String fileName = chooser.getFile();
						File file = null;
						if (fileName != null) {
							file = new File(chooser.getDirectory(), fileName);
						}
						model.getConfig().getOutputFile().set(file);
						// The combo never stays on LOCATE: a cancelled chooser gives a null file
						// and falls back to NONE.
						libraryModel.setSelectedItem(file != null ? file : LocationStatus.NONE);
					});
				} else if (e.getItem() instanceof File) {
					model.getConfig().getOutputFile().set((File) e.getItem());
				} else {
					// Any other status entry, NONE included, clears the output file.
					model.getConfig().getOutputFile().set(null);
				}
			}
		});

		// Keeps the combo showing the configured file when the property changes from anywhere,
		// with null shown as NONE.
		model.getConfig().getOutputFile().addListener((p, ov, nv) -> {
			File file = nv;
			libraryModel.setSelectedItem(file != null ? file : LocationStatus.NONE);
		});

		// When the locations list changes, the selection is reapplied from the config so the combo
		// still shows the current file or NONE.
		model.getLocations().addListener((ListChangeListener) (c) -> {
			File file = model.getConfig().getOutputFile().get();
			libraryModel.setSelectedItem(file != null ? file : LocationStatus.NONE);
		});

		final SelectableListModel eventNameModel = new SelectableListModel<>();
		final JComboBox eventName = new JComboBox<>(eventNameModel);
		// Editable, so typed text and history entries both reach the title through the item
		// listener below.
		eventName.setEditable(true);
		ComboBoxSupport.setPlaceholder(eventName, model.getConfig().getDefaultTitle());
		model.getEventNameHistory().forEach(eventName::addItem);
		eventName.setSelectedItem(model.getConfig().getTitle().get());
		// Swing fires DESELECTED for the old item and then SELECTED for the new one. Both set the
		// title, and the last event leaves the new value.
		eventName.addItemListener(e -> {
			model.getConfig().getTitle().set(e.getItem().toString());
		});

		final JRadioButton copyAssets = new JRadioButton(Resources.getText("ExportFcpXXmlDialog.Lables.CopyAssets"));
		Bindings2.toggleSelectedBinding(copyAssets, model.getConfig().getIncludeMarkers());

		final JRadioButton leaveAssets = new JRadioButton(Resources.getText("ExportFcpXXmlDialog.Lables.LeaveAssets"));
		// Only copyAssets is bound. The ButtonGroup deselects it when leaveAssets is chosen, and
		// that deselection updates the bound property.
		leaveAssets.setSelected(model.getConfig().getIncludeMarkers().not().get());

		final ButtonGroup assetsGroup = new ButtonGroup();
		assetsGroup.add(copyAssets);
		assetsGroup.add(leaveAssets);

		final JCheckBox rejects = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.IncludeRejectedClips"));
		Bindings2.toggleSelectedBinding(rejects, model.getConfig().getIgnoreSubclips());
		// The whole rejects row is also hidden after the build and shown only when the validation
		// result reports rejected items.
		rejects.setVisible(false);

		// Metadata mapping - Keywords. ///

		final JCheckBox tags = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromTags"));
		Bindings2.toggleSelectedBinding(tags, model.getConfig().getIncludeAudio());

		final JCheckBox subclips = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromSubclips"));
		Bindings2.toggleSelectedBinding(subclips, model.getConfig().getIncludeRates());

		final JCheckBox folders = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromFolders"));
		Bindings2.toggleSelectedBinding(folders, model.getConfig().getIncludeSources());

		// The folder roots offered are the items' common ancestor paths. A stored root that is not
		// among them is reset to null, which means only the containing folder.
		final List<FsPath> uriPaths = UriPaths.commonAncestorPath(model.getItems().iterator());
		if (!uriPaths.contains(model.getConfig().getBinRoot().get())) {
			model.getConfig().getBinRoot().set(null);
		}
		final JComboBox folderRoot = new JComboBox<>(new SelectableListModel<>());
		Bindings2.comboSelectionBinding(folderRoot, model.getConfig().getBinRoot());
		// Enabled only while the property bound to the folders checkbox is true.
		Bindings2.componentEnabledBinding(folderRoot, model.getConfig().getIncludeSources());
		ComboBoxSupport.setDefaultPlaceholder(folderRoot);
		ComboBoxSupport.setLabelFunction(folderRoot, (value) -> {
			if (value == null) {
				return Resources.getText("ExportFcpXXmlDialog.Lables.OnlyContainingFolder");
			}
			String path;
			// The filesystem root has no file name of its own. This branch reads the first item,
			// so it needs a non-empty item list.
			if (value.equals(FsPath.ROOT)) {
				// Export root is filesystem root, use the filesystem's name.
				path = model.getItems().get(0).getFileSystem().getName();
			} else {
				path = ((FsPath) value).getFileName();
			}
			return Resources.getText("ExportFcpXXmlDialog.Lables.FoldersUpTo") + ": " + path;
		});

		// Null is added first, as the "only containing folder" choice.
		folderRoot.addItem(null);
		uriPaths.forEach(folderRoot::addItem);

		// Metadata mapping - Favorites. ///

		final JCheckBox subclipsMerge = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromSubclips"));
		Bindings2.toggleSelectedBinding(subclipsMerge, model.getConfig().getCopyMedia());

		final JCheckBox subclipsSplit = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromInOut"));
		Bindings2.toggleSelectedBinding(subclipsSplit, model.getConfig().getRebaseMedia());

		final JCheckBox rating = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.FromRating"));
		Bindings2.toggleSelectedBinding(rating, model.getConfig().getWriteXml());

		// Ratings with zero or fewer stars are left out, and the rest keep the enum's declaration
		// order.
		final JComboBox ratings = new JComboBox<>(new SelectableListModel<>(
				Arrays.stream(Rating.values()).filter(r -> r.getStars() > 0).sorted().toArray(Rating[]::new)));
		ComboBoxSupport.setDefaultPlaceholder(ratings);
		Bindings2.comboSelectionBinding(ratings, model.getConfig().getMinimumRating());
		Bindings2.componentEnabledBinding(ratings, model.getConfig().getWriteXml());
		ComboBoxSupport.setLabelFunction(ratings, (value) -> {
			return ((Rating) value) != null
					? Resources.getText("ExportFcpXXmlDialog.Lables.RatingAtLeast") + ": " + ((Rating) value).getSymbol()
					: null;
		});

		FormBuilder formBuilder = FormBuilder.create();
		formBuilder.layout(LayoutStyle.NARROW_2_COLUMN_LAYOUT_WITH_SHORT_LABELS).into(pane)
				.compact(true).withFactory(Resources.getFactory()) //
				.row("ExportFcpXXmlDialog.Lables.Library", library, WidthSize.L)
				.row("ExportFcpXXmlDialog.Lables.EventName", eventName, WidthSize.L)
				.row("ExportFcpXXmlDialog.Lables.Files", copyAssets, leaveAssets)
				.namedRow(REJECTS_KEY, "ExportFcpXXmlDialog.Lables.Rejects").add(rejects) //
				.apply();

		// The relative-paths and open-after-export options appear only on macOS, and only when
		// exporting, not when sending to.
		if (Platform.isMacOs()) {
			if (!model.isSendTo()) {
				final JCheckBox flatten = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.UseRelativePaths"));
				Bindings2.toggleSelectedBinding(flatten, model.getConfig().getFlattenBins());

				final JCheckBox openAfterExport = new JCheckBox(Resources.getText("ExportFcpXXmlDialog.Lables.OpenAfterExport"));
				Bindings2.toggleSelectedBinding(openAfterExport, model.getOpenAfterExportProperty());

				formBuilder.addCheckBoxes(flatten);
				formBuilder.addCheckBoxes(openAfterExport);
			}
		}

		formBuilder.header("ExportFcpXXmlDialog.Lables.MetadataMapping") //
				.subHeader("ExportFcpXXmlDialog.Lables.Keywords")//
				.add(tags).add(subclips)//
				.add(folders, folderRoot)//
				.apply() //
				.subHeader("ExportFcpXXmlDialog.Lables.Favorites")//
				.add(subclipsMerge).add(subclipsSplit)//
				.add(rating, ratings)//
				.apply();

		final FormComponents formComponents = formBuilder.build();
		// The named row is hidden once the components exist; findByName returns an Optional, so a
		// missing row is skipped.
		formComponents.findByName(REJECTS_KEY)
				.ifPresent(e -> e.getComponents().forEach(component -> component.setVisible(false)));
		model.getValidationResult().addListener((p, ov, iv) -> {
			ItemMetadataSummary items = iv;
			if (items != null && items.isRejected()) {
				formComponents.findByName(REJECTS_KEY)
						.ifPresent(e -> e.getComponents().forEach(component -> component.setVisible(true)));
				// Packing resizes the dialog to fit the row that was just shown.
				pack();
			}
			// A null result keeps the overlay up; any result removes it.
			getGlassPane().setVisible(items == null);
			checkSubclipsOverlap();
		});

	}

	@Override
	protected void onOk() {
		// Settings are saved before super.onOk, while the dialog is still open.
		model.saveSettings();
		super.onOk();
	}

	protected ExportOptions getExportOptions() {
		return model.getConfig();
	}

	/**
	 * Sets the message text when the model reports that the export is ready, and clears it
	 * otherwise.
	 */
	private void checkSubclipsOverlap() {
		if (model.isExportReady()) {
			setMessage(Resources.getText("ExportFcpXXmlDialog.Messages.Favorites.SubclipsMergeOverlapping"));
		} else {
			clearMessage();
		}
	}

	@Override
	protected Object resultValue() {
		return getExportOptions();
	}

}
