/*
 * Builds the option form for a marker Excel export and keeps it in step with an ExportOptions
 * model. loadData fills every option key with defaults, readSettings turns the stored keys into a
 * model, and storeSettings writes the model back under the same keys. buildOptions binds the
 * option checkboxes to model properties and splits them into shot-list and clip-list groups. The
 * action supplies the item lists and content flags that decide which checkboxes appear, and the OK
 * button follows whether the model would produce any visible content.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;

import de.lanteno.datastore.DataStore;
import de.lanteno.file.FileUtils;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.media.components.export.excel.ExportOptionsBuilder;
import de.lanteno.media.components.export.excel.LayoutType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export3.ExportMarkerExcelAction;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormComponents;
import de.lanteno.swing.form.LayoutStyle;
import de.lanteno.swing.form.WidthSize;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.value.ChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Options dialog for the marker Excel export. The option choices are persisted through
 * readSettings/storeSettings. The open-after-export flag and the last title go to the separate settings
 * store, and the flag lives on the action rather than on the model.
 */
public class MarkerExcelExportDialog extends MarkerDialogBase<ExportOptions> {

	/**
	 * Separate store for the open-after-export flag and the last used title, written in
	 * saveSettings; the option keys go to the DataStore passed to storeSettings.
	 */
	final DataStore settings;

	/**
	 * Supplies the item and clip sources, the content flags read by buildOptions and
	 * hasVisibleContent, and the layoutFlag shared with the export task.
	 */
	final ExportMarkerExcelAction action;

	/**
	 * The preset store goes to the base class; settings is kept here for saveSettings.
	 */
	public MarkerExcelExportDialog(final ExportMarkerExcelAction action,
			final Window owner,
			final String title,
			final DataStore preset,
			final DataStore settings) {

		super(owner, title, preset);
		this.action = action;
		this.settings = settings;
	}

	@Override
	protected void loadSettings(final DataStore properties, final ExportOptions model) {
		// The model argument is ignored here. Only the open-after-export flag is copied to the
		// action.
		action.layoutFlag = properties.getBoolean("openAfterExport");

	}

	@Override
	@SuppressWarnings("unchecked")
	protected void buildOptions(final Container container) {

		final JTextField txtTitle = new JTextField();
		// Two-way binding, so the title typed here is the value saveSettings stores as the last
		// used title.
		Bindings2.textBinding(txtTitle, getModel().getTitle());
		final JCheckBox openCB = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.OpenAfterExport"));
		// This checkbox writes straight to action.layoutFlag instead of binding to the model, so its
		// state survives only through saveSettings.
		openCB.setSelected(action.layoutFlag);
		openCB.addItemListener((e) -> action.layoutFlag = openCB.isSelected());
		final SelectableListModel<LayoutType> cbmScope = new SelectableListModel<>(LayoutType.values());
		cbmScope.setSelectedItem(getModel().getLayout().get());
		final JComboBox<LayoutType> cbScope = new JComboBox<>(cbmScope);
		ComboBoxSupport.setDefaultPlaceholder(cbScope);
		Bindings2.comboSelectionBinding(cbScope, getModel().getLayout());
		// The selection is set again after the binding is installed, so the combo shows the
		// model's layout whatever state the binding left it in.
		cbmScope.setSelectedItem(getModel().getLayout().get());
		// Maps each layout to a resource key built from its enum name, for example CLIPLIST to
		// ExportMarkerAsExcelDialog.Layout.CLIPLIST; the null placeholder gets no text.
		ComboBoxSupport.setLabelFunction(cbScope, (scope) -> (scope != null) ? Resources
				.getText("ExportMarkerAsExcelDialog.Layout." + scope.name()) : null);
		// For audio-only selections the layout stays fixed, since readSettings always picks CLIPLIST
		// for them.
		cbScope.setEnabled(!action.hasOnlyStills());
		// This box and title_clip share the label and the ShowImageEnd property; only the group of
		// the current layout is visible.
		final JCheckBox title_shot = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
		Bindings2.toggleSelectedBinding(title_shot, getModel().getShowImageEnd());
		final JCheckBox title_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
		Bindings2.toggleSelectedBinding(title_clip, getModel().getShowImageEnd());
		final JCheckBox markers = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.IncludeMarkers"));
		Bindings2.toggleSelectedBinding(markers, getModel().getDefaultEnabled());
		final JCheckBox subclips = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.IncludeSubclips"));
		Bindings2.toggleSelectedBinding(subclips, getModel().getSubclipEnabled());
		final JCheckBox oneSheetPerItem = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.UseOneSheetPerItem"));
		// Bound to ShowImageTitle, the property that readSettings and storeSettings pair with the
		// useOneSheetPerItem key.
		Bindings2.toggleSelectedBinding(oneSheetPerItem, getModel().getShowImageTitle());
		final JCheckBox itemTitle_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTitle"));
		Bindings2.toggleSelectedBinding(itemTitle_clip, getModel().getTitleLine());
		final JCheckBox itemDescription_shot = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemDescription"));
		Bindings2.toggleSelectedBinding(itemDescription_shot, getModel().getDescriptionLine());
		final JCheckBox itemDescription_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemDescription"));
		Bindings2.toggleSelectedBinding(itemDescription_clip, getModel().getDescriptionLine());
		final JCheckBox itemTimecodeStart_shot = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemTimecode"));
		Bindings2.toggleSelectedBinding(itemTimecodeStart_shot, getModel().getTimecodeLine());
		final JCheckBox itemTimecodeStart_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTimecode"));
		Bindings2.toggleSelectedBinding(itemTimecodeStart_clip, getModel().getTimecodeLine());
		final JCheckBox itemDuration_shot = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemDuration"));
		Bindings2.toggleSelectedBinding(itemDuration_shot, getModel().getDurationLine());
		final JCheckBox itemDuration_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemDuration"));
		Bindings2.toggleSelectedBinding(itemDuration_clip, getModel().getDurationLine());
		final JCheckBox itemFormat_shot = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemFormat"));
		Bindings2.toggleSelectedBinding(itemFormat_shot, getModel().getFormatLine());
		final JCheckBox itemFormat_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemFormat"));
		Bindings2.toggleSelectedBinding(itemFormat_clip, getModel().getFormatLine());
		final JCheckBox markerStartTimecode = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStart"));
		Bindings2.toggleSelectedBinding(markerStartTimecode, getModel().getStartColumn());

		final JCheckBox imgMarkerStart = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStartThumbnail"));
		Bindings2.toggleSelectedBinding(imgMarkerStart, getModel().getStartImage());
		// Visibility is bound to the start-column property, so the start thumbnail option shows
		// only while the start column is ticked; the end thumbnail below works the same way.
		Bindings2.componentVisibleBinding(imgMarkerStart, getModel().getStartColumn());

		final JCheckBox markerEndTimecode = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEnd"));
		Bindings2.toggleSelectedBinding(markerEndTimecode, getModel().getEndColumn());

		final JCheckBox imgMarkerEnd = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEndThumbnail"));
		Bindings2.toggleSelectedBinding(imgMarkerEnd, getModel().getEndImage());
		Bindings2.componentVisibleBinding(imgMarkerEnd, getModel().getEndColumn());

		final JCheckBox markerTitle = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerTitle"));
		Bindings2.toggleSelectedBinding(markerTitle, getModel().getTitleColumn());
		final JCheckBox markerDescription = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerDescription"));
		Bindings2.toggleSelectedBinding(markerDescription, getModel().getDescriptionColumn());
		final JCheckBox imgItem = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemThumbnail"));
		// From here on the property names differ from the labels, while the store keys in
		// readSettings and storeSettings follow the labels; for example includeItemThumbnail maps
		// to ShowClipStart and includeItemRating to ShowClipName.
		Bindings2.toggleSelectedBinding(imgItem, getModel().getShowClipStart());
		final JCheckBox itemFileName_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemFileName"));
		Bindings2.toggleSelectedBinding(itemFileName_clip, getModel().getShowClipEnd());
		final JCheckBox frameRate_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.FrameRate"));
		Bindings2.toggleSelectedBinding(frameRate_clip, getModel().getShowDuration());
		final JCheckBox rating_clip = new JCheckBox(
				Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemRating"));
		Bindings2.toggleSelectedBinding(rating_clip, getModel().getShowClipName());
		final JCheckBox tags_clip = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTags"));
		Bindings2.toggleSelectedBinding(tags_clip, getModel().getShowClipInfo());

		// The group names given here are the ones findByName looks up later for visibility and
		// listeners; checkboxes are appended conditionally, so which ones exist depends on the
		// selection's content.
		final FormBuilder form = FormBuilder.create().layout(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
				.container(container)
				.translateLabels(true)
				.resources(Resources.getFactory())
				.field("ExportMarkerAsExcelDialog.Labels.Title", txtTitle, WidthSize.M)
				.field("ExportMarkerAsExcelDialog.Labels.Layout", cbScope, WidthSize.S)
				.group("shotListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
				.checkBox(title_shot)
				.checkBox(markers)
				.checkBox(subclips);
		// One sheet per item is offered only when more than one item is selected.
		if (action.itemSource.size() > 1) {
			form.checkBoxes(oneSheetPerItem);
		}
		form.checkBoxes(itemDescription_shot)
				.checkBoxes(itemTimecodeStart_shot)
				.checkBoxes(itemDuration_shot)
				.checkBoxes(itemFormat_shot)
				.endGroup().group("shotListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns")

				.checkBox(markerStartTimecode);
		// Thumbnail options are left out for audio-only selections, here and for the item
		// thumbnail below.
		if (!action.hasOnlyAudio()) {
			form.checkBoxes(imgMarkerStart);
		}
		form.checkBoxes(markerEndTimecode);
		if (!action.hasOnlyAudio()) {
			form.checkBoxes(imgMarkerEnd);
		}
		form.checkBoxes(markerTitle).checkBoxes(markerDescription)
				.endGroup().group("clipListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
				.checkBox(title_clip)
				.endGroup().group("clipListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns");
		if (!action.hasOnlyAudio()) {
			form.checkBoxes(imgItem);
		}
		form.checkBoxes(itemTitle_clip).checkBoxes(itemFileName_clip).checkBoxes(itemDescription_clip);
		// Frame rate is offered only when video items are present.
		if (action.hasVideoItems) {
			form.checkBoxes(frameRate_clip);
		}
		form.checkBoxes(itemFormat_clip);
		// Start timecode and duration are left out for still-only selections.
		if (!action.hasOnlyStills()) {
			form.checkBoxes(itemTimecodeStart_clip);
			form.checkBoxes(itemDuration_clip);
		}
		form.checkBoxes(rating_clip)
				.checkBoxes(tags_clip)
				.endGroup().checkBoxes(openCB);

		final FormComponents components = form.build();

		// A layout change swaps which groups are visible and can change whether anything would be
		// exported, so both are recomputed.
		getModel().getLayout().addListener((ChangeListener<LayoutType>) (obs, old, v) -> {
			setOkEnabled(hasVisibleContent());
			updateVisibility(container, components);
		});

		// Each checkbox in the shot-list column group re-checks the OK button when toggled, and
		// the filter skips children that are not checkboxes; the clip-list column group below gets
		// the same wiring.
		components.findByName("shotListColumnCheckBoxes").ifPresent((c) -> c.getComponents()
				.stream()
				.filter(x -> x instanceof JCheckBox)
				.forEach(x -> ((JCheckBox) x).addItemListener((e) -> setOkEnabled(hasVisibleContent()))));

		components.findByName("clipListColumnCheckBoxes").ifPresent((c) -> c.getComponents()
				.stream()
				.filter(x -> x instanceof JCheckBox)
				.forEach(x -> ((JCheckBox) x).addItemListener((e) -> setOkEnabled(hasVisibleContent()))));

		// markers and subclips sit in the general group, not a column group, so they are wired
		// separately.
		markers.addItemListener((e) -> setOkEnabled(hasVisibleContent()));
		subclips.addItemListener((e) -> setOkEnabled(hasVisibleContent()));

		// Applies the initial layout's visibility and OK state, since the listeners fire only on
		// later changes.
		updateVisibility(container, components);
		setOkEnabled(hasVisibleContent());
	}

	@Override
	protected void saveSettings() {
		settings.putBoolean("openAfterExport", action.layoutFlag);
		settings.putString("lastUsedExportTitle", getModel().getTitle().get());
		super.saveSettings();
	}

	@Override
	protected void loadData(final DataStore properties) {
		final ExportOptions defaults = ExportOptions.createUntitled();
		properties.putTransientString("exportLayoutMultiSelection", LayoutType.CLIPLIST.name());
		properties.putTransientString("exportLayoutSingleSelection", LayoutType.SHOTLIST.name());
		properties.putTransientBoolean("addExportTitleToSheet", defaults.getShowImageEnd().get());
		properties.putTransientBoolean("includeItemDescription", defaults.getDescriptionLine().get());
		properties.putTransientBoolean("includeItemStartTimeCode", defaults.getTimecodeLine().get());
		properties.putTransientBoolean("includeItemDuration", defaults.getDurationLine().get());
		properties.putTransientBoolean("includeItemFileName", defaults.getShowClipEnd().get());
		properties.putTransientBoolean("includeFrameRate", defaults.getShowDuration().get());

		properties.putTransientBoolean("includeItemFormat", defaults.getFormatLine().get());
		properties.putTransientBoolean("includeItemRating", defaults.getShowClipName().get());
		properties.putTransientBoolean("includeItemTags", defaults.getShowClipInfo().get());
		properties.putTransientBoolean("includeItemThumbnail", defaults.getShowClipStart().get());
		properties.putTransientBoolean("includeItemTitle", defaults.getTitleLine().get());
		properties.putTransientBoolean("includeMarkerDescription", defaults.getDescriptionColumn().get());
		properties.putTransientBoolean("includeMarkerEnd", defaults.getEndColumn().get());
		properties.putTransientBoolean("includeMarkerEndThumbnail", defaults.getEndImage().get());
		properties.putTransientBoolean("includeMarkerStart", defaults.getStartColumn().get());
		properties.putTransientBoolean("includeMarkerStartThumbnail", defaults.getStartImage().get());
		properties.putTransientBoolean("includeMarkerTitle", defaults.getTitleColumn().get());
		properties.putTransientBoolean("includeMarkers", defaults.getDefaultEnabled().get());
		properties.putTransientBoolean("includeSubclips", defaults.getSubclipEnabled().get());
		properties.putTransientBoolean("useOneSheetPerItem", defaults.getShowImageTitle().get());
		properties.putTransientBoolean("openAfterExport", true);
	}

	@Override
	protected ExportOptions readSettings(final DataStore ds) {
		// The action's content flags are computed before the checks below.
		action.computeContentFlags();
		final String lastUsed = ds.getString("lastUsedExportTitle");
		final ExportOptionsBuilder builder = ExportOptions.newBuilder(!Strings.isNullOrEmpty(lastUsed) ? lastUsed
				: action.itemSource.size() == 1 ? FileUtils.fromResource(action.itemSource.first()).getParentFile().getName()
						: Resources.getText("ExportMarkerAsExcelDialog.DefaultExportTitle"));
		// Still-only selections always get CLIPLIST; others take the layout stored for their
		// selection size, and LayoutType.valueOf throws if that stored name is null or not a
		// LayoutType constant.
		if (action.hasOnlyStills()) {
			builder.setLayout(LayoutType.CLIPLIST);
		} else {
			if (action.itemSource.size() == 1) {
				builder.setLayout(LayoutType.valueOf(ds.getString("exportLayoutSingleSelection")));
			} else {
				builder.setLayout(LayoutType.valueOf(ds.getString("exportLayoutMultiSelection")));
			}
		}
		// Each key maps to one builder setter; the same key-to-property pairs appear in loadData
		// and storeSettings, so a new option must be added in all three.
		builder.setShowImageEnd(ds.getBoolean("addExportTitleToSheet"))
				.setDescriptionLine(ds.getBoolean("includeItemDescription"))
				.setTimecodeLine(ds.getBoolean("includeItemStartTimeCode"))
				.setDurationLine(ds.getBoolean("includeItemDuration"))
				.setShowClipEnd(ds.getBoolean("includeItemFileName"))
				.setShowDuration(ds.getBoolean("includeFrameRate"))
				.setFormatLine(ds.getBoolean("includeItemFormat"))
				.setShowClipName(ds.getBoolean("includeItemRating"))
				.setShowClipInfo(ds.getBoolean("includeItemTags"))
				.setShowClipStart(ds.getBoolean("includeItemThumbnail"))
				.setTitleLine(ds.getBoolean("includeItemTitle"))
				.setDescriptionColumn(ds.getBoolean("includeMarkerDescription"))
				.setEndColumn(ds.getBoolean("includeMarkerEnd"))
				.setEndImage(ds.getBoolean("includeMarkerEndThumbnail"))
				.setStartColumn(ds.getBoolean("includeMarkerStart"))
				.setStartImage(ds.getBoolean("includeMarkerStartThumbnail"))
				.setTitleColumn(ds.getBoolean("includeMarkerTitle"))
				.setDefaultEnabled(ds.getBoolean("includeMarkers"))
				.setSubclipEnabled(ds.getBoolean("includeSubclips"))
				.setShowImageTitle(ds.getBoolean("useOneSheetPerItem"));
		return builder.build();
	}

	@Override
	protected void storeSettings(final ExportOptions model, final DataStore ds) {
		if (action.itemSource.size() == 1) {
			ds.putString("exportLayoutSingleSelection", model.getLayout().get().name());
		} else {
			ds.putString("exportLayoutMultiSelection", model.getLayout().get().name());
		}
		ds.putBoolean("addExportTitleToSheet", model.getShowImageEnd().get());
		ds.putBoolean("includeItemDescription", model.getDescriptionLine().get());
		ds.putBoolean("includeItemStartTimeCode", model.getTimecodeLine().get());
		ds.putBoolean("includeItemDuration", model.getDurationLine().get());
		ds.putBoolean("includeItemFileName", model.getShowClipEnd().get());
		ds.putBoolean("includeFrameRate", model.getShowDuration().get());

		ds.putBoolean("includeItemFormat", model.getFormatLine().get());
		ds.putBoolean("includeItemRating", model.getShowClipName().get());
		ds.putBoolean("includeItemTags", model.getShowClipInfo().get());
		ds.putBoolean("includeItemThumbnail", model.getShowClipStart().get());
		ds.putBoolean("includeItemTitle", model.getTitleLine().get());
		ds.putBoolean("includeMarkerDescription", model.getDescriptionColumn().get());
		ds.putBoolean("includeMarkerEnd", model.getEndColumn().get());
		ds.putBoolean("includeMarkerEndThumbnail", model.getEndImage().get());
		ds.putBoolean("includeMarkerStart", model.getStartColumn().get());
		ds.putBoolean("includeMarkerStartThumbnail", model.getStartImage().get());
		ds.putBoolean("includeMarkerTitle", model.getTitleColumn().get());
		ds.putBoolean("includeMarkers", model.getDefaultEnabled().get());
		ds.putBoolean("includeSubclips", model.getSubclipEnabled().get());
		ds.putBoolean("useOneSheetPerItem", model.getShowImageTitle().get());

	}

	/**
	 * Shows the shot-list groups only when the model is a shot list and the clip-list groups only
	 * when it is a clip list; every child of a group gets the same visibility.
	 */
	private void updateVisibility(final Container container, final FormComponents components) {
		components.findByName("shotListGeneralCheckBoxes").ifPresent((c) -> c.getComponents()
				.forEach(x -> x.setVisible(getModel().isShotList())));
		components.findByName("shotListColumnCheckBoxes").ifPresent((c) -> c.getComponents()
				.forEach(x -> x.setVisible(getModel().isShotList())));
		components.findByName("clipListGeneralCheckBoxes").ifPresent((c) -> c.getComponents()
				.forEach(x -> x.setVisible(getModel().isClipList())));
		components.findByName("clipListColumnCheckBoxes").ifPresent((c) -> c.getComponents()
				.forEach(x -> x.setVisible(getModel().isClipList())));

		// Invalidating marks the layout stale; the pack is queued on the event dispatch thread, so
		// it runs after the current event has finished.
		container.invalidate();
		SwingUtilities.invokeLater(() -> UI.packWindow(container));
	}

	/**
	 * Asks the model whether its options yield any visible output, given which of video, audio and
	 * still items the action found.
	 */
	private boolean hasVisibleContent() {
		return getModel().hasVisibleContent(action.hasVideoItems, action.hasAudioItems, action.hasStillItems);
	}

}
