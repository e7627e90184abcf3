/*
 * Builds the Excel export options dialog and moves settings between three places: the owner
 * action's observable model, a settings store and user preferences. Controls are bound straight to
 * model properties, so the model, not the widgets, holds the user's choices. The form has four
 * named groups, two for the shot-list layout and two for the clip-list layout. updateVisibility
 * shows only the pair that matches the current layout, and anyOptionSelected decides whether
 * export is enabled. buildSettings picks an initial layout by selection count, writeSettings
 * stores the chosen one back under the matching key, and readSettings loads settings into the
 * model.
 */
package de.lanteno.mediatool.excelexport;

import de.lanteno.util.prefs.PreferenceStore;
import de.lanteno.media.components.cache.settings.excel.ExcelExportSettings;
import de.lanteno.media.components.cache.settings.excel.ExportMarkerType;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.dialog.ExportDialogBase;
import de.lanteno.model.text.NameFormat;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.ArrayComboBoxModel;
import de.lanteno.swing.g.ColumnWidth;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javafx.beans.value.ChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class ExcelExportDialog extends ExportDialogBase<ExcelExportSettings> {

    /**
     * The action that owns the model, selection, settings store and openAfterExport flag; the
     * dialog keeps no export state of its own and reads and writes all of it through this
     * reference.
     */
    final ExcelExportAction owner;

    /**
     * owner1 is the parent window handed to the base dialog, while owner is the export action used
     * by every other method.
     */
    ExcelExportDialog(ExcelExportAction owner, Window owner1, String title, PreferenceStore userPrefs) {
        super(owner1, title, userPrefs);
        this.owner = owner;
    }

    @Override
    protected void addControls(Container contentPane) {

        JTextField titleTextField = new JTextField();
        // Two-way binding, so typing edits the model title, and a title loaded into the model
        // shows here.
        SwingBindings.bind(titleTextField, owner.model.titleProperty());

        JCheckBox openAfterExportCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.OpenAfterExport"));
        // openAfterExport is a plain field on the action, not a model property, so it is seeded
        // once here and kept in step by the item listener instead of a binding.
        openAfterExportCheckBox.setSelected(owner.openAfterExport);
        openAfterExportCheckBox.addItemListener(ie -> {
            owner.openAfterExport = openAfterExportCheckBox.isSelected();
        });

        ArrayComboBoxModel<ExportMarkerType> layoutComboBoxModel = new ArrayComboBoxModel<>(ExportMarkerType.values());
        // Preselecting from the model before binding makes the combo start on the model's layout
        // rather than on the first enum constant.
        layoutComboBoxModel.setSelectedItem(owner.model.layoutProperty().get());
        JComboBox layoutComboBox = new JComboBox(layoutComboBoxModel);
        ComboBoxes.decorate(layoutComboBox);
        SwingBindings.bind(layoutComboBox, owner.model.layoutProperty());
        // Labels come from resource keys built from the constant name, so SHOTLIST reads the key
        // ending in Layout.SHOTLIST; a null item gets a null label.
        ComboBoxes.setLabelProvider(layoutComboBox, s -> s != null ? Resources.getText("ExportMarkerAsExcelDialog.Layout." + ((ExportMarkerType) s).name()) : null);
        // With stills only the layout is fixed, matching buildSettings, which always chooses
        // CLIPLIST in that case.
        layoutComboBox.setEnabled(!owner.isStillsOnly());

        JCheckBox addExportTitleToSheetCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
        SwingBindings.bind(addExportTitleToSheetCheckBox, owner.model.addExportTitleToSheetProperty());

        // Second checkbox for the same property: one copy sits in a shot-list group and one in a
        // clip-list group, and only one group is visible at a time, so both copies track the same
        // value and toggling either updates the other.
        JCheckBox addExportTitleToSheetCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.AddExportTitleToSheet"));
        SwingBindings.bind(addExportTitleToSheetCheckBox2, owner.model.addExportTitleToSheetProperty());

        JCheckBox assetCountCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.AssetCount"));
        SwingBindings.bind(assetCountCheckBox, owner.model.assetCountProperty());
        // Greyed out while one sheet per item is on; ticking that box disables this one at once
        // through the inverted binding.
        SwingBindings.bindEnabled(assetCountCheckBox, owner.model.oneSheetPerItemProperty().not());

        JCheckBox assetCountCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.AssetCount"));
        SwingBindings.bind(assetCountCheckBox2, owner.model.assetCountProperty());

        JCheckBox totalDurationCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.TotalDuration"));
        SwingBindings.bind(totalDurationCheckBox2, owner.model.totalDurationProperty());

        JCheckBox includeAllMarkersCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.IncludeMarkers"));
        SwingBindings.bind(includeAllMarkersCheckBox, owner.model.includeMarkersProperty());

        JCheckBox includeSubclipsCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.IncludeSubclips"));
        SwingBindings.bind(includeSubclipsCheckBox, owner.model.includeSubclipsProperty());

        JCheckBox onePerItemCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.UseOneSheetPerItem"));
        SwingBindings.bind(onePerItemCheckBox, owner.model.oneSheetPerItemProperty());

        JCheckBox itemTitleCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTitle"));
        SwingBindings.bind(itemTitleCheckBox, owner.model.itemTitleProperty());

        JCheckBox itemDescriptionCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemDescription"));
        SwingBindings.bind(itemDescriptionCheckBox, owner.model.itemDescriptionProperty());

        JCheckBox itemDescriptionCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemDescription"));
        SwingBindings.bind(itemDescriptionCheckBox2, owner.model.itemDescriptionProperty());

        JCheckBox itemTimecodeCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemTimecode"));
        SwingBindings.bind(itemTimecodeCheckBox, owner.model.itemTimecodeProperty());

        JCheckBox itemTimecodeCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTimecode"));
        SwingBindings.bind(itemTimecodeCheckBox2, owner.model.itemTimecodeProperty());

        JCheckBox itemDurationCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemDuration"));
        SwingBindings.bind(itemDurationCheckBox, owner.model.itemDurationProperty());

        JCheckBox itemDurationCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemDuration"));
        SwingBindings.bind(itemDurationCheckBox2, owner.model.itemDurationProperty());

        JCheckBox itemFormatCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.ItemFormat"));
        SwingBindings.bind(itemFormatCheckBox, owner.model.itemFormatProperty());

        JCheckBox itemFormatCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemFormat"));
        SwingBindings.bind(itemFormatCheckBox2, owner.model.itemFormatProperty());

        JCheckBox startTimecodeCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStart"));
        SwingBindings.bind(startTimecodeCheckBox2, owner.model.markerStartProperty());

        JCheckBox startThumbnailCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerStartThumbnail"));
        SwingBindings.bind(startThumbnailCheckBox, owner.model.markerStartThumbnailProperty());
        // Enabled only while the marker start column is on; the end thumbnail below follows the
        // same rule with the marker end column.
        SwingBindings.bindEnabled(startThumbnailCheckBox, owner.model.markerStartProperty());

        JCheckBox endTimecodeCheckBox2 = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEnd"));
        SwingBindings.bind(endTimecodeCheckBox2, owner.model.markerEndProperty());

        JCheckBox endThumbnailCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerEndThumbnail"));
        SwingBindings.bind(endThumbnailCheckBox, owner.model.markerEndThumbnailProperty());
        SwingBindings.bindEnabled(endThumbnailCheckBox, owner.model.markerEndProperty());

        JCheckBox markerTitleCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerTitle"));
        SwingBindings.bind(markerTitleCheckBox, owner.model.markerTitleProperty());

        JCheckBox markerDescriptionCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.MarkerDescription"));
        SwingBindings.bind(markerDescriptionCheckBox, owner.model.markerDescriptionProperty());

        JCheckBox itemThumbnailCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemThumbnail"));
        SwingBindings.bind(itemThumbnailCheckBox, owner.model.itemThumbnailProperty());

        JCheckBox itemFileNameCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemFileName"));
        SwingBindings.bind(itemFileNameCheckBox, owner.model.itemFileNameProperty());

        JCheckBox filePathCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.FilePath"));
        SwingBindings.bind(filePathCheckBox, owner.model.filePathProperty());

        JCheckBox fileSizeCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.FileSize"));
        SwingBindings.bind(fileSizeCheckBox, owner.model.fileSizeProperty());

        JCheckBox frameRateCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.FrameRate"));
        SwingBindings.bind(frameRateCheckBox, owner.model.frameRateProperty());

        JCheckBox ratingCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemRating"));
        SwingBindings.bind(ratingCheckBox, owner.model.itemRatingProperty());

        JCheckBox reelCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.Reel"));
        SwingBindings.bind(reelCheckBox, owner.model.reelProperty());

        JCheckBox sceneCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.Scene"));
        SwingBindings.bind(sceneCheckBox, owner.model.sceneProperty());

        JCheckBox shotCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.Shot"));
        SwingBindings.bind(shotCheckBox, owner.model.shotProperty());

        JCheckBox takeCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.Take"));
        SwingBindings.bind(takeCheckBox, owner.model.takeProperty());

        JCheckBox dateCreatedCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.DateCreated"));
        SwingBindings.bind(dateCreatedCheckBox, owner.model.dateCreatedProperty());

        JCheckBox dateModifiedCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.DateModified"));
        SwingBindings.bind(dateModifiedCheckBox, owner.model.dateModifiedProperty());

        JCheckBox dateRecordedCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.DateRecorded"));
        SwingBindings.bind(dateRecordedCheckBox, owner.model.dateRecordedProperty());

        JCheckBox itemTagsCheckBox = new JCheckBox(Resources.getText("ExportMarkerAsExcelDialog.Labels.Columns.ItemTags"));
        SwingBindings.bind(itemTagsCheckBox, owner.model.itemTagsProperty());

        // The title and layout rows sit outside any group, so they stay visible under every
        // layout.
        de.lanteno.swing.form.FormBuilder pb = de.lanteno.swing.form.FormBuilder.create()
                .layout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .container(contentPane)
                .localizedLabels(true)
                .bundle(Resources.getFactory())
                .row("ExportMarkerAsExcelDialog.Labels.Title", titleTextField, ColumnWidth.M)
                .row("ExportMarkerAsExcelDialog.Labels.Layout", layoutComboBox, ColumnWidth.S);

        // Group names are looked up again by findGroup for the listeners and in updateVisibility,
        // so a renamed group must be renamed in those strings too.
        pb.beginGroup("shotListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
            .add(addExportTitleToSheetCheckBox)
            .add(includeAllMarkersCheckBox)
            .add(includeSubclipsCheckBox);

        // Per-item sheets and the asset count are offered only when more than one item is
        // selected; with a single item these rows are never added.
        if (owner.selection.count() > 1) {
            pb.addRow(onePerItemCheckBox).addRow(assetCountCheckBox);
        }

        pb.addRow(itemDescriptionCheckBox).addRow(itemTimecodeCheckBox).addRow(itemDurationCheckBox).addRow(itemFormatCheckBox).endGroup();

        pb.beginGroup("shotListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns")
            .add(startTimecodeCheckBox2);
        // Thumbnail rows are left out entirely when thumbnails are disabled, so the later group
        // scan attaches no listener to them.
        if (!owner.isThumbnailsDisabled())
        pb.addRow(startThumbnailCheckBox);
        pb.addRow(endTimecodeCheckBox2);
        if (!owner.isThumbnailsDisabled())
        pb.addRow(endThumbnailCheckBox);
        pb.addRow(markerTitleCheckBox).addRow(markerDescriptionCheckBox).endGroup();

        pb.beginGroup("clipListGeneralCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Options")
            .add(addExportTitleToSheetCheckBox2);
        // Clip-list totals are offered only for several items, and total duration is also left out
        // when the selection is stills only.
        if (owner.selection.count() > 1) {
            pb.addRow(assetCountCheckBox2);
            if (!owner.isStillsOnly())
                pb.addRow(totalDurationCheckBox2);
        }
        pb.endGroup();

        pb.beginGroup("clipListColumnCheckBoxes", "ExportMarkerAsExcelDialog.Labels.Columns");

        // Rows in this group depend on the selection: thumbnail when thumbnails are enabled, frame
        // rate when the owner reports it available, and the timecode, duration, reel, scene, shot,
        // take and date-recorded rows only when the selection is not stills only.
        if (!owner.isThumbnailsDisabled())
            pb.addRow(itemThumbnailCheckBox);
        
        pb.addRow(itemTitleCheckBox);
        pb.addRow(itemFileNameCheckBox);
        pb.addRow(filePathCheckBox);
        pb.addRow(fileSizeCheckBox);
        pb.addRow(itemDescriptionCheckBox2);
        
        if (owner.frameRateAvailable) {        
            pb.addRow(frameRateCheckBox);
        }
        
        pb.addRow(itemFormatCheckBox2);
        
        if (!owner.isStillsOnly()) {
            pb.addRow(itemTimecodeCheckBox2);
            pb.addRow(itemDurationCheckBox2);
        }
        
        pb.addRow(ratingCheckBox);
        
        if (!owner.isStillsOnly()) {
            pb.addRow(reelCheckBox);
            pb.addRow(sceneCheckBox);
            pb.addRow(shotCheckBox);
            pb.addRow(takeCheckBox);
        }
        pb.addRow(dateCreatedCheckBox);
        pb.addRow(dateModifiedCheckBox);
        
        if (!owner.isStillsOnly()) {
            pb.addRow(dateRecordedCheckBox);
        }

        pb.addRow(itemTagsCheckBox);
        pb.endGroup();

        // Added after the last group closes, so it is visible under every layout.
        pb.addRow(openAfterExportCheckBox);

        final de.lanteno.swing.form.Form layout = pb.build();

        /* register listeners */
        owner.model.layoutProperty().addListener((ChangeListener<ExportMarkerType>) (observable, oldValue, newValue) -> {
            // A layout switch changes which flags anyOptionSelected checks and which groups should
            // show, so both are recomputed here.
            setExportEnabled(anyOptionSelected());
            updateVisibility(contentPane, layout);
        });
        // Every checkbox in the two column groups recomputes the export button when it changes;
        // the instanceof filter skips any other component the group holds.
        layout.findGroup("shotListColumnCheckBoxes").ifPresent(g -> g.components().stream().filter(c -> c instanceof JCheckBox).forEach(c -> ((JCheckBox) c).addItemListener(ie -> {
            setExportEnabled(anyOptionSelected());
        })));
        layout.findGroup("clipListColumnCheckBoxes").ifPresent(g -> g.components().stream().filter(c -> c instanceof JCheckBox).forEach(c -> ((JCheckBox) c).addItemListener(ie -> {
            setExportEnabled(anyOptionSelected());
        })));
        // These two live in the shot-list general group, which gets no blanket listener, yet the
        // shot-list test needs one of them, so they are wired one by one. The other option
        // checkboxes do not feed anyOptionSelected and need no listener.
        includeAllMarkersCheckBox.addItemListener(ie -> {
            setExportEnabled(anyOptionSelected());
        });
        includeSubclipsCheckBox.addItemListener(ie -> {
            setExportEnabled(anyOptionSelected());
        });

        // Initial pass, so the dialog opens showing only the groups for the model's current
        // layout, with the export button already matching the current flags.
        updateVisibility(contentPane, layout);

        setExportEnabled(anyOptionSelected());

    }

    @Override
    protected void readSettings(PreferenceStore userPrefs, ExcelExportSettings se) {
        // The settings go into the model, which the bound controls display; the open-after-export
        // flag comes from preferences, because writeSettings stores it there and not in the
        // settings object.
        owner.model.readFrom(se);
        owner.openAfterExport = userPrefs.getBoolean("openAfterExport");
    }

    @Override
    protected void setDefaults(PreferenceStore userPrefs) {
        // Defaults for the keys buildSettings reads: a single selected item starts in shot-list
        // layout, several items in clip-list layout, and the exported file opens afterwards.
        userPrefs.setDefault("exportLayoutSingleSelection", ExportMarkerType.SHOTLIST.name());
        userPrefs.setDefault("exportLayoutMultiSelection", ExportMarkerType.CLIPLIST.name());

        userPrefs.setDefault("openAfterExport", true);
    }

    @Override
    protected ExcelExportSettings buildSettings(PreferenceStore userPrefs) {

        owner.updateModel();

        final ExcelExportSettings se = owner.settingsStore.load();

        // A title still equal to the default, compared ignoring case, is replaced by
        // NameFormat.toTitle of the item's name, but only with exactly one item selected; with two
        // or more items the default title stays.
        if (ExcelExportDialogBuilder.DEFAULT_TITLE.equalsIgnoreCase(se.getTitle()) && owner.selection.count() == 1)
            se.setTitle(NameFormat.toTitle(owner.selection.first().getName()));

        // Stills only always gives CLIPLIST. Otherwise a count of one uses the single-selection
        // key, and any other count, zero included, uses the multi-selection key. Enum.valueOf
        // throws IllegalArgumentException if the stored string names no constant.
        if (owner.isStillsOnly())
            se.setLayout(ExportMarkerType.CLIPLIST);
        else if (owner.selection.count() == 1)
            se.setLayout(ExportMarkerType.valueOf(userPrefs.getString("exportLayoutSingleSelection")));
        else
            se.setLayout(ExportMarkerType.valueOf(userPrefs.getString("exportLayoutMultiSelection")));

        return se;
    }

    @Override
    protected void writeSettings(ExcelExportSettings se, PreferenceStore userPrefs) {

        // The model is snapshotted and saved to the settings store, which buildSettings loads next
        // time.
        ExcelExportSettings se2 = owner.model.createSettings();

        owner.settingsStore.save(se2);

        // The layout is remembered per selection kind: choosing CLIPLIST with one item selected
        // sets the single-selection key, so the next single-item export starts in CLIPLIST while
        // multi-item exports keep their own choice.
        if (owner.selection.count() == 1) {
            userPrefs.put("exportLayoutSingleSelection", se2.getLayout().name());
        } else {
            userPrefs.put("exportLayoutMultiSelection", se2.getLayout().name());
        }

        // The model values are also copied field by field into the settings object passed in,
        // including the hidden option, which has no control in this dialog.
        se.setTitle((String) owner.model.titleProperty().get());
        se.setLayout((ExportMarkerType) owner.model.layoutProperty().get());
        se.setHiddenOption(owner.model.hiddenOptionProperty().get());
        se.setAddExportTitleToSheet(owner.model.addExportTitleToSheetProperty().get());
        
        se.setOneSheetPerItem(owner.model.oneSheetPerItemProperty().get());
        
        se.setItemTimecode(owner.model.itemTimecodeProperty().get());
        se.setItemDuration(owner.model.itemDurationProperty().get());
        se.setItemTitle(owner.model.itemTitleProperty().get());
        se.setItemDescription(owner.model.itemDescriptionProperty().get());
        se.setFrameRate(owner.model.frameRateProperty().get());
        se.setItemFormat(owner.model.itemFormatProperty().get());
        se.setIncludeMarkers(owner.model.includeMarkersProperty().get());
        se.setIncludeSubclips(owner.model.includeSubclipsProperty().get());
        se.setMarkerStart(owner.model.markerStartProperty().get());
        se.setMarkerStartThumbnail(owner.model.markerStartThumbnailProperty().get());
        se.setMarkerEnd(owner.model.markerEndProperty().get());
        se.setMarkerEndThumbnail(owner.model.markerEndThumbnailProperty().get());
        se.setMarkerTitle(owner.model.markerTitleProperty().get());
        se.setMarkerDescription(owner.model.markerDescriptionProperty().get());
        se.setAssetCount(owner.model.assetCountProperty().get());
        se.setTotalDuration(owner.model.totalDurationProperty().get());
        se.setItemThumbnail(owner.model.itemThumbnailProperty().get());
        se.setItemFileName(owner.model.itemFileNameProperty().get());
        se.setFilePath(owner.model.filePathProperty().get());
        se.setFileSize(owner.model.fileSizeProperty().get());
        se.setItemRating(owner.model.itemRatingProperty().get());
        se.setReel(owner.model.reelProperty().get());
        se.setScene(owner.model.sceneProperty().get());
        se.setShot(owner.model.shotProperty().get());
        se.setTake(owner.model.takeProperty().get());
        se.setDateCreated(owner.model.dateCreatedProperty().get());
        se.setDateModified(owner.model.dateModifiedProperty().get());
        se.setDateRecorded(owner.model.dateRecordedProperty().get());
        se.setItemTags(owner.model.itemTagsProperty().get());

        // Stored here and read back by readSettings the next time the dialog opens.
        userPrefs.put("openAfterExport", owner.openAfterExport);
    }

    /**
     * Shows the shot-list groups only for SHOTLIST and the clip-list groups only for CLIPLIST; any
     * other layout value hides all four, while ungrouped rows stay visible.
     */
    private void updateVisibility(Container contentPane, final de.lanteno.swing.form.Form layout) {
        layout.findGroup("shotListGeneralCheckBoxes").ifPresent(g -> g.components().forEach(c -> c.setVisible(ExportMarkerType.SHOTLIST.equals(owner.model.layoutProperty().get()))));
        layout.findGroup("shotListColumnCheckBoxes").ifPresent(g -> g.components().forEach(c -> c.setVisible(ExportMarkerType.SHOTLIST.equals(owner.model.layoutProperty().get()))));
        layout.findGroup("clipListGeneralCheckBoxes").ifPresent(g -> g.components().forEach(c -> c.setVisible(ExportMarkerType.CLIPLIST.equals(owner.model.layoutProperty().get()))));
        layout.findGroup("clipListColumnCheckBoxes").ifPresent(g -> g.components().forEach(c -> c.setVisible(ExportMarkerType.CLIPLIST.equals(owner.model.layoutProperty().get()))));
        // invalidate marks the layout stale, and the repaint is queued with invokeLater so it runs
        // after the current event, such as the combo selection change, has finished.
        contentPane.invalidate();
        SwingUtilities.invokeLater(() -> {
            UI.refresh(contentPane);
        });
    }

    /**
     * Decides whether the export button is enabled. For CLIPLIST any one column flag is enough,
     * but the thumbnail, duration, timecode and frame-rate flags count only when their row can be
     * shown, so a stored true for an unavailable column does not enable export. Any layout other
     * than these two gives false.
     */
    private boolean anyOptionSelected() {
        // A shot list needs both a source and a column: includeMarkers on with all four marker
        // columns off gives false, and turning on marker title then gives true. Thumbnail flags
        // are not counted.
        if (ExportMarkerType.SHOTLIST.equals(owner.model.layoutProperty().get()))
            return (owner.model.includeMarkersProperty().get() || owner.model.includeSubclipsProperty().get())
                    && (owner.model.markerStartProperty().get() || owner.model.markerEndProperty().get() || owner.model.markerTitleProperty().get() || owner.model.markerDescriptionProperty().get());

        else if (ExportMarkerType.CLIPLIST.equals(owner.model.layoutProperty().get()))
            return (( !owner.isThumbnailsDisabled() && owner.model.itemThumbnailProperty().get() )
                    || ( !owner.isStillsOnly() && owner.model.itemDurationProperty().get() )
                    || ( !owner.isStillsOnly() && owner.model.itemTimecodeProperty().get() )
                    || owner.model.itemTitleProperty().get()
                    || owner.model.itemFileNameProperty().get()
                    || owner.model.filePathProperty().get()
                    || owner.model.fileSizeProperty().get()
                    || owner.model.itemDescriptionProperty().get()
                    || ( owner.frameRateAvailable && owner.model.frameRateProperty().get() )
                    || owner.model.itemFormatProperty().get()
                    || owner.model.itemRatingProperty().get()
                    || owner.model.dateCreatedProperty().get()
                    || owner.model.dateModifiedProperty().get()
                    || owner.model.dateRecordedProperty().get()
                    || owner.model.itemTagsProperty().get());

        else
            return false;
    }

}
