/*
 * Builds and manages the options dialog for exporting media items and their markers to a
 * spreadsheet, in either a shot-list or a clip-list layout. Nearly every control is bound to a
 * property of the owner's selectionState, so the dialog reads and writes that shared state instead
 * of keeping its own. createSettings chooses the initial title and layout from the selection and
 * the store, and restoreSettings loads them into selectionState. buildUi lays out controls based
 * on the item count and content, and storeSettings copies selectionState back into the result and
 * remembers the layout and open-after-export choices. Layout and checkbox changes rerun the
 * visibility and validity checks.
 */
package de.lanteno.mediatool.export3;

import de.lanteno.datastore.DataStore;
import de.lanteno.core.index.IndexStore;
import de.lanteno.media.components.excel.ExportSettings;
import de.lanteno.media.components.excel.LayoutType;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.form.FieldAlignment;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;
import de.lanteno.swing.form.FormResult;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Dialog for exporting markers to Excel.
 */
class MarkerExcelExportDialog extends ButtonDialog<ExportSettings> {

	/**
	 * Shared action holding the selection state, the item source, the content flags and
	 * layoutFlag, which ExcelExportWorker checks before opening the exported file.
	 */
	final ExportMarkerExcelAction owner;
	
	MarkerExcelExportDialog(ExportMarkerExcelAction action, Window parentWin, String dialogId, DataStore userPrefs) {
		super(parentWin, dialogId, userPrefs);
		this.owner = action;
	}
	
	@Override
	protected void buildUi(Container container) {
		// Edits the shared title property directly; storeSettings later reads the title from that
		// property, not from this field.
		JTextField title = new JTextField();
		Bindings2.bind(title, owner.selectionState.titleProperty());
		// --- option: open after export
		JCheckBox optOpenAfterExport = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.OpenAfterExport"));
		// This checkbox is bound to no property: each toggle writes owner.layoutFlag, and
		// restoreSettings and storeSettings move that flag to and from the store key
		// openAfterExport.
		optOpenAfterExport.setSelected(owner.layoutFlag);
		optOpenAfterExport.addItemListener( (e) -> {
			owner.layoutFlag = optOpenAfterExport.isSelected();
		});
		// --- layout selection
		SelectableListModel<LayoutType> layoutMdl = new SelectableListModel<LayoutType>(LayoutType.values());
		// Seeds the model with the current layout; the binding below then keeps the combo box and
		// the property in step.
		layoutMdl.setSelectedItem(owner.selectionState.layoutProperty().get());
		JComboBox<LayoutType> layout = new JComboBox<>(layoutMdl);
		ComboBoxSupport.install(layout);
		Bindings2.bind(layout, owner.selectionState.layoutProperty());
		// Labels come from resource keys built from the constant name, so SHOTLIST reads
		// ExportMarkerAsExcelDialog.Layout.SHOTLIST; a null value gets no label.
		ComboBoxSupport.setLabelProvider(layout, 
			(value) -> {
				if (value != null) {
					return Resources.getString("ExportMarkerAsExcelDialog.Layout."+value.name());
				}
				return null;
			});
		// With only stills the layout is fixed, because createSettings forces CLIPLIST in that
		// case.
		layout.setEnabled(!owner.hasOnlyStills());
		// --- shotlist options
		JCheckBox shotListAddTitleToSheet = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
		Bindings2.bind(shotListAddTitleToSheet, owner.selectionState.addTitleToSheetProperty());
		// --- clip list options
		JCheckBox addTitleToSheet = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
		Bindings2.bind(addTitleToSheet, owner.selectionState.addTitleToSheetProperty());
		// --- general options
		JCheckBox shotListAssetCount = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.AssetCount"));
		Bindings2.bind(shotListAssetCount, owner.selectionState.assetCountProperty());
		// The shot-list asset count is disabled while one sheet per item is on; the clip-list
		// asset count checkbox has no such rule.
		Bindings2.bindEnabled(shotListAssetCount, owner.selectionState.oneSheetPerItemProperty().not());
		JCheckBox clipListAssetCount = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.AssetCount"));
		Bindings2.bind(clipListAssetCount, owner.selectionState.assetCountProperty());
		JCheckBox optClipListTotalDuration = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.TotalDuration"));
		Bindings2.bind(optClipListTotalDuration, owner.selectionState.totalDurationProperty());
		// --- shotlist general options
		JCheckBox optIncludeMarkers = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeMarkers"));
		Bindings2.bind(optIncludeMarkers, owner.selectionState.includeMarkersProperty());
		JCheckBox optIncludeSubclips = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeSubclips"));
		Bindings2.bind(optIncludeSubclips, owner.selectionState.includeSubclipsProperty());
		JCheckBox optOneSheetPerItem = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.UseOneSheetPerItem"));
		Bindings2.bind(optOneSheetPerItem, owner.selectionState.oneSheetPerItemProperty());
		// --- clip list item metadata
		JCheckBox optItemTitleSimple = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemTitle"));
		Bindings2.bind(optItemTitleSimple, owner.selectionState.itemTitleProperty());
		JCheckBox optItemDescriptionSimple = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.ItemDescription"));
		Bindings2.bind(optItemDescriptionSimple, owner.selectionState.itemDescriptionProperty());
		// --- clip list item metadata
		JCheckBox optItemDescription = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemDescription"));
		Bindings2.bind(optItemDescription, owner.selectionState.itemDescriptionProperty());
		JCheckBox optItemTimecodeSimple = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.ItemTimecode"));
		Bindings2.bind(optItemTimecodeSimple, owner.selectionState.itemStartTimecodeProperty());
		// --- clip list item metadata
		JCheckBox optItemTimecode = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemTimecode"));
		Bindings2.bind(optItemTimecode, owner.selectionState.itemStartTimecodeProperty());
		JCheckBox optItemDurationSimple = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.ItemDuration"));
		Bindings2.bind(optItemDurationSimple, owner.selectionState.itemDurationProperty());
		// --- item metadata
		JCheckBox optItemDuration = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemDuration"));
		Bindings2.bind(optItemDuration, owner.selectionState.itemDurationProperty());
		JCheckBox optItemFormatSimple = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.ItemFormat"));
		Bindings2.bind(optItemFormatSimple, owner.selectionState.itemFormatProperty());
		// --- item metadata
		JCheckBox optItemFormat = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemFormat"));
		Bindings2.bind(optItemFormat, owner.selectionState.itemFormatProperty());
		// --- shotlist marker options
		JCheckBox optMarkerStartTimecode = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStart"));
		Bindings2.bind(optMarkerStartTimecode, owner.selectionState.markerStartProperty());
		// --- start thumbnail, enabled with start timecode
		JCheckBox optMarkerStartThumbnail = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStartThumbnail"));
		Bindings2.bind(optMarkerStartThumbnail, owner.selectionState.markerStartThumbnailProperty());
		Bindings2.bindEnabled(optMarkerStartThumbnail, owner.selectionState.markerStartProperty());
		// --- end timecode
		JCheckBox optMarkerEndTimecode = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEnd"));
		Bindings2.bind(optMarkerEndTimecode, owner.selectionState.markerEndProperty());
		// --- end thumbnail, enabled with end timecode
		JCheckBox optMarkerEndThumbnail = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEndThumbnail"));
		Bindings2.bind(optMarkerEndThumbnail, owner.selectionState.markerEndThumbnailProperty());
		Bindings2.bindEnabled(optMarkerEndThumbnail, owner.selectionState.markerEndProperty());
		// --- marker title
		JCheckBox optMarkerTitle = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerTitle"));
		Bindings2.bind(optMarkerTitle, owner.selectionState.markerTitleProperty());
		JCheckBox optMarkerDescription = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.MarkerDescription"));
		Bindings2.bind(optMarkerDescription, owner.selectionState.markerDescriptionProperty());
		// --- clip list columns
		JCheckBox optItemThumbnail = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemThumbnail"));
		Bindings2.bind(optItemThumbnail, owner.selectionState.itemThumbnailProperty());
		JCheckBox optItemFileName = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemFileName"));
		Bindings2.bind(optItemFileName, owner.selectionState.itemFileNameProperty());
		JCheckBox optFileSource = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.FilePath"));
		Bindings2.bind(optFileSource, owner.selectionState.filePathProperty());
		JCheckBox optFileSize = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.FileSize"));
		Bindings2.bind(optFileSize, owner.selectionState.fileSizeProperty());
		JCheckBox optFrameRate = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.FrameRate"));
		Bindings2.bind(optFrameRate, owner.selectionState.frameRateProperty());
		JCheckBox optRating = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemRating"));
		Bindings2.bind(optRating, owner.selectionState.itemRatingProperty());
		JCheckBox optReel = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.Reel"));
		Bindings2.bind(optReel, owner.selectionState.reelProperty());
		JCheckBox optScene = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.Scene"));
		Bindings2.bind(optScene, owner.selectionState.sceneProperty());
		JCheckBox optShot = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.Shot"));
		Bindings2.bind(optShot, owner.selectionState.shotProperty());
		JCheckBox optTake = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.Take"));
		Bindings2.bind(optTake, owner.selectionState.takeProperty());
		JCheckBox optDateCreated = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.DateCreated"));
		Bindings2.bind(optDateCreated, owner.selectionState.dateCreatedProperty());
		JCheckBox optDateModified = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.DateModified"));
		Bindings2.bind(optDateModified, owner.selectionState.dateModifiedProperty());
		JCheckBox optDateRecorded = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.DateRecorded"));
		Bindings2.bind(optDateRecorded, owner.selectionState.dateRecordedProperty());
		JCheckBox optItemTags = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.Columns.ItemTags"));
		Bindings2.bind(optItemTags, owner.selectionState.itemTagsProperty());
		
		// The builder is kept in b because the groups are filled conditionally; each if below adds
		// controls only when the item count or content calls for them.
		FormBuilder b = FormBuilder
				.create()
				.layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.into(container)
				.compact(true)
				.bundle(Resources.getBundle())
				.addField("ExportMarkerAsExcelDialog.Labels.Title", title, FieldAlignment.M)
					.addField("ExportMarkerAsExcelDialog.Labels.Layout", layout, FieldAlignment.S);
					b
					.startGroup("shotListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
						.add(shotListAddTitleToSheet)
						.add(optIncludeMarkers)
						.add(optIncludeSubclips);
					// One sheet per item and the shot-list asset count are offered only for two or
					// more items; with a single item they keep whatever value selectionState
					// holds.
					if (owner.itemSource.size() > 1) {
						b.addCheckBoxes(optOneSheetPerItem)
							.addCheckBoxes(shotListAssetCount);
					}
					b.addCheckBoxes(optItemDescriptionSimple)
					.addCheckBoxes(optItemTimecodeSimple)
					.addCheckBoxes(optItemDurationSimple)
					.addCheckBoxes(optItemFormatSimple)
					.endGroup()
					.startGroup("shotListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns")
					.add(optMarkerStartTimecode);
					// Marker start and end thumbnails are left out when owner.hasOnlyVideo() is
					// true, as is the clip-list thumbnail column below.
					if (!owner.hasOnlyVideo()) {
						b.addCheckBoxes(optMarkerStartThumbnail);
					}
					b.addCheckBoxes(optMarkerEndTimecode);
					if (!owner.hasOnlyVideo()) {
						b.addCheckBoxes(optMarkerEndThumbnail);
					}
					b
					.addCheckBoxes(optMarkerTitle)
					.addCheckBoxes(optMarkerDescription)
					.endGroup()
					.startGroup("clipListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
					.add(addTitleToSheet);
					// The clip-list asset count needs two or more items, and total duration
					// additionally needs the selection not to be stills only.
					if (owner.itemSource.size() > 1) {
						b
							.addCheckBoxes(clipListAssetCount);
						if (!owner.hasOnlyStills()) {
							b.addCheckBoxes(optClipListTotalDuration);
						}
					}
					b
					.endGroup()
					.startGroup("clipListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns");
					if (!owner.hasOnlyVideo()) {
						b.addCheckBoxes(optItemThumbnail);
					}
					b
						.addCheckBoxes(optItemTitleSimple)
						.addCheckBoxes(optItemFileName)
						.addCheckBoxes(optFileSource)
						.addCheckBoxes(optFileSize)
						.addCheckBoxes(optItemDescription);
						// Frame rate is shown only when the owner's hasVideoItems field is set,
						// unlike the other columns, which use the method checks.
						if (owner.hasVideoItems) {
							b.addCheckBoxes(optFrameRate);	
						}
						b.addCheckBoxes(optItemFormat);
						// Timecode, duration, reel, scene, shot, take and date recorded are left
						// out when hasOnlyStills() is true.
						if (!owner.hasOnlyStills()) {
							b.addCheckBoxes(optItemTimecode);
							b.addCheckBoxes(optItemDuration);
						}
						b.addCheckBoxes(optRating);
						if (!owner.hasOnlyStills()) {
							b.addCheckBoxes(optReel);
							b.addCheckBoxes(optScene);
							b.addCheckBoxes(optShot);
							b.addCheckBoxes(optTake);
						}
						b.addCheckBoxes(optDateCreated)
						.addCheckBoxes(optDateModified);
						if (!owner.hasOnlyStills()) {
							b.addCheckBoxes(optDateRecorded);
						}
						b.addCheckBoxes(optItemTags);
					// Open after export is added outside all four groups, so it stays visible for
					// both layouts.
					b
					.endGroup()
				.addCheckBoxes(optOpenAfterExport);
		// The FormResult gives access to each group by the same id passed to startGroup; the
		// listeners and updateVisibility use these ids.
		FormResult result = b.build();

		// track layout, update visibility and validity
		owner.selectionState.layoutProperty().addListener((observable, oldValue, newValue) -> {
			updateValidity(hasColumnSelection());
			updateVisibility(container, result);
		});

		// subscribe to column checkboxes, update validation
		result.group("shotListColumnCheckBoxes").ifPresent((group) -> {
			group.components().stream().filter((comp) -> comp instanceof JCheckBox).forEach((comp) -> {
				JCheckBox cb = (JCheckBox) comp;
				cb.addItemListener((event) -> updateValidity(hasColumnSelection()));
			});
		});
		result.group("clipListColumnCheckBoxes").ifPresent((group) -> {
			group.components().stream().filter((comp) -> comp instanceof JCheckBox).forEach((comp) -> {
				JCheckBox cb = (JCheckBox) comp;
				cb.addItemListener((event) -> updateValidity(hasColumnSelection()));
			});
		});
		// Include markers and include subclips sit in the options group rather than a column
		// group, but the shot-list check depends on them, so each gets its own listener.
		optIncludeMarkers.addItemListener((event) -> updateValidity(hasColumnSelection()));
		optIncludeSubclips.addItemListener((event) -> updateValidity(hasColumnSelection()));
		
		// This first pass sets group visibility and validity for the values present when the
		// dialog opens, before the user changes anything.
		updateVisibility(container, result);
		updateValidity(hasColumnSelection());
	}

	/**
	 * Restores the dialog state from the settings and the store.
	 *
	 * @param store the store
	 * @param settings the export settings to show
	 */
	@Override
	protected void restoreSettings(DataStore store, ExportSettings settings) {
		// --- restore settings
		owner.selectionState.setSettings(settings);

		// initDefaults supplies true under this same key as a transient value.
		owner.layoutFlag = store.getBoolean("openAfterExport");
	}

	/**
	 * Sets default values in the store.
	 *
	 * @param store the store
	 */
	@Override
	protected void initDefaults(DataStore store) {
		// The defaults are shot list for a single item, clip list for several, and open after
		// export on. Layouts are kept as enum names so that LayoutType.valueOf in createSettings
		// can read them back.
		store.putTransientString("exportLayoutSingleSelection", LayoutType.SHOTLIST.name());
		store.putTransientString("exportLayoutMultiSelection", LayoutType.CLIPLIST.name());
		store.putTransientBoolean("openAfterExport", true);
	}

	/**
	 * Returns new settings, with the layout taken from the store.
	 *
	 * @param store the store
	 * @return new settings
	 */
	@Override
	protected ExportSettings createSettings(DataStore store) {
		// The content flags are computed here, before hasOnlyStills() is consulted below.
		owner.computeContentFlags();

		ExportSettings settings = owner.exportHandler.create();
		// A default title, compared ignoring case, is replaced only when exactly one item is
		// selected, and then with that item's title from IndexStore. With two or more items the
		// default title stays.
		if (ExcelExportSettingsBinder.DEFAULT_EXPORT_TITLE.equalsIgnoreCase(settings.getTitle())) {
			if (owner.itemSource.size() == 1) {
				settings.setTitle(IndexStore.titleOf(owner.itemSource.first().getKey()));
			}
		}
		// For example, a stills-only selection always gets CLIPLIST. One video item gets the
		// stored single-selection layout, SHOTLIST by default, and three items get the
		// multi-selection layout, CLIPLIST by default. A stored string that names no constant
		// makes valueOf throw IllegalArgumentException.
		if (owner.hasOnlyStills()) {
			settings.setLayout(LayoutType.CLIPLIST);
		}
		else {
			if (owner.itemSource.size() == 1) {
				settings.setLayout(LayoutType.valueOf(store.getString("exportLayoutSingleSelection")));
			}
			else {
				settings.setLayout(LayoutType.valueOf(store.getString("exportLayoutMultiSelection")));
			}
		}
		return settings;
	}

	/**
	 * Stores the dialog state into the settings and the store.
	 *
	 * @param dialogResult settings
	 * @param store the store
	 */
	@Override
	protected void storeSettings(ExportSettings dialogResult, DataStore store) {
		// --- let exportHandler update settings ---
		ExportSettings uiSettings = owner.selectionState.toSettings();
		// exportHandler receives a separate snapshot built from selectionState, not the
		// dialogResult object filled below.
		owner.exportHandler.apply(uiSettings);
		// --- remember layout for this item selection type ---
		if (owner.itemSource.size() == 1) {
			store.putString("exportLayoutSingleSelection", uiSettings.getLayout().name());
		}
		else {
			// --- many items ---
			store.putString("exportLayoutMultiSelection", uiSettings.getLayout().name());
		}
		// Each export option is copied from selectionState into the caller's result object one by
		// one, so a new option needs its own line here.
		dialogResult.setTitle(owner.selectionState.titleProperty().get());
		dialogResult.setLayout(owner.selectionState.layoutProperty().get());
		dialogResult.setAddTitleToHeader(owner.selectionState.addTitleToHeaderProperty().get());
		dialogResult.setAddTitleToSheet(owner.selectionState.addTitleToSheetProperty().get());
		dialogResult.setOneSheetPerItem(owner.selectionState.oneSheetPerItemProperty().get());
		dialogResult.setItemStartTimecode(owner.selectionState.itemStartTimecodeProperty().get());
		dialogResult.setItemDuration(owner.selectionState.itemDurationProperty().get());
		dialogResult.setItemTitle(owner.selectionState.itemTitleProperty().get());
		dialogResult.setItemDescription(owner.selectionState.itemDescriptionProperty().get());
		dialogResult.setFrameRate(owner.selectionState.frameRateProperty().get());
		dialogResult.setItemFormat(owner.selectionState.itemFormatProperty().get());
		dialogResult.setIncludeMarkers(owner.selectionState.includeMarkersProperty().get());
		dialogResult.setIncludeSubclips(owner.selectionState.includeSubclipsProperty().get());
		dialogResult.setMarkerStart(owner.selectionState.markerStartProperty().get());
		dialogResult.setMarkerStartThumbnail(owner.selectionState.markerStartThumbnailProperty().get());
		dialogResult.setMarkerEnd(owner.selectionState.markerEndProperty().get());
		dialogResult.setMarkerEndThumbnail(owner.selectionState.markerEndThumbnailProperty().get());
		dialogResult.setMarkerTitle(owner.selectionState.markerTitleProperty().get());
		dialogResult.setMarkerDescription(owner.selectionState.markerDescriptionProperty().get());
		dialogResult.setAssetCount(owner.selectionState.assetCountProperty().get());
		dialogResult.setTotalDuration(owner.selectionState.totalDurationProperty().get());
		dialogResult.setItemThumbnail(owner.selectionState.itemThumbnailProperty().get());
		dialogResult.setItemFileName(owner.selectionState.itemFileNameProperty().get());
		dialogResult.setFilePath(owner.selectionState.filePathProperty().get());
		dialogResult.setFileSize(owner.selectionState.fileSizeProperty().get());
		dialogResult.setItemRating(owner.selectionState.itemRatingProperty().get());
		dialogResult.setReel(owner.selectionState.reelProperty().get());
		dialogResult.setScene(owner.selectionState.sceneProperty().get());
		dialogResult.setShot(owner.selectionState.shotProperty().get());
		dialogResult.setTake(owner.selectionState.takeProperty().get());
		dialogResult.setDateCreated(owner.selectionState.dateCreatedProperty().get());
		dialogResult.setDateModified(owner.selectionState.dateModifiedProperty().get());
		dialogResult.setDateRecorded(owner.selectionState.dateRecordedProperty().get());
		dialogResult.setItemTags(owner.selectionState.itemTagsProperty().get());

		// --- remember the open-after-export choice ---
		store.putBoolean("openAfterExport", owner.layoutFlag);
	}
	
	/**
	 * Shows the two shot-list groups only for SHOTLIST and the two clip-list groups only for
	 * CLIPLIST; a group absent from the result is skipped by ifPresent. The container is
	 * invalidated at once, but packing is deferred to a later event-thread turn so the window
	 * resizes to the controls that remain visible.
	 */
	private void updateVisibility(Container container, FormResult result) {
		result.group("shotListGeneralCheckBoxes").ifPresent((group) -> {
			group.components().forEach((comp) -> {
				comp.setVisible(LayoutType.SHOTLIST.equals(owner.selectionState.layoutProperty().get()));
			});
		});
		result.group("shotListColumnCheckBoxes").ifPresent((group) -> {
			group.components().forEach((comp) -> {
				comp.setVisible(LayoutType.SHOTLIST.equals(owner.selectionState.layoutProperty().get()));
			});
		});
		result.group("clipListGeneralCheckBoxes").ifPresent((group) -> {
			group.components().forEach((comp) -> {
				comp.setVisible(LayoutType.CLIPLIST.equals(owner.selectionState.layoutProperty().get()));
			});
		});
		result.group("clipListColumnCheckBoxes").ifPresent((group) -> {
			group.components().forEach((comp) -> {
				comp.setVisible(LayoutType.CLIPLIST.equals(owner.selectionState.layoutProperty().get()));
			});
		});
		container.invalidate();
		SwingUtilities.invokeLater(() -> {
			UI.packWindow(container);
		});
	}

	/**
	 * Tells whether the export would produce at least one column. For SHOTLIST, markers or
	 * subclips must be included, and then marker start, end, title or description must be on. For
	 * example, markers on with only the thumbnails checked returns false, since thumbnails are not
	 * counted. Any layout other than the two handled returns false.
	 */
	private boolean hasColumnSelection() {
		if (LayoutType.SHOTLIST.equals(owner.selectionState.layoutProperty().get())) {
			if (owner.selectionState.includeMarkersProperty().get() || owner.selectionState.includeSubclipsProperty().get()) {
				return owner.selectionState.markerStartProperty().get() || owner.selectionState.markerEndProperty().get() || owner.selectionState.markerTitleProperty().get() || owner.selectionState.markerDescriptionProperty().get();
			}
			return false;
		}
		if (LayoutType.CLIPLIST.equals(owner.selectionState.layoutProperty().get())) {
			// A checked column counts only under the same content condition that buildUi uses to
			// show it. So a checked thumbnail with only video items, or a checked duration with
			// only stills, does not make the selection valid.
			return (!owner.hasOnlyVideo() && owner.selectionState.itemThumbnailProperty().get()) ||
					(!owner.hasOnlyStills() && owner.selectionState.itemDurationProperty().get()) ||
					(!owner.hasOnlyStills() && owner.selectionState.itemStartTimecodeProperty().get()) ||
					owner.selectionState.itemTitleProperty().get() ||
					owner.selectionState.itemFileNameProperty().get() ||
					owner.selectionState.filePathProperty().get() ||
					owner.selectionState.fileSizeProperty().get() ||
					owner.selectionState.itemDescriptionProperty().get() ||
					(owner.hasVideoItems && owner.selectionState.frameRateProperty().get()) ||
					owner.selectionState.itemFormatProperty().get() ||
					owner.selectionState.itemRatingProperty().get() ||
					owner.selectionState.dateCreatedProperty().get() ||
					owner.selectionState.dateModifiedProperty().get() ||
					owner.selectionState.dateRecordedProperty().get() ||
					owner.selectionState.itemTagsProperty().get();
		}
		return false;
	}
}
