/*
 * Dialog that collects Excel export options for an ExportMarkerExcelAction and keeps them in a
 * DataStore. layoutContent seeds an ExportOptions object from the stored values and from the
 * action's selected items, builds the form, and wires each control to write straight back into
 * that object or into the action's openAfterExport flag. onOk writes the chosen values back to the
 * store under the same keys, and getResult hands the ExportOptions object to the caller. The
 * layout is stored separately for single and multiple selections. The subclip and end-marker
 * checkboxes are enabled only for the shotlist layout.
 */
package de.lanteno.mediatool.dialogs;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.storage.DataStore;
import de.lanteno.media.components.metadata.ExportMode;
import de.lanteno.media.components.metadata.ExportOptions;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class ExportExcelOptionsPanel extends BaseDialog {
    /**
     * Shared mutable result: the control listeners and DescriptionFieldListener write into it, and
     * getResult returns this same object.
     */
    ExportOptions settings = new ExportOptions();
    final DataStore options;
    final ExportMarkerExcelAction exportAction;

    ExportExcelOptionsPanel(ExportMarkerExcelAction exportAction, Window owner, String title, DataStore options) {
        super(owner, title);
        this.exportAction = exportAction;
        this.options = options;
    }

    @Override
    protected void layoutContent(Container container) {
        // A single item proposes its name passed through FileUtils.removeExtension as the title;
        // several items use a default title from the resources.
        if (exportAction.items.size() == 1) {
            settings.title = FileUtils.removeExtension((exportAction.items.first().getName()));
        } else {
            settings.title = Resources.getString("ExportMarkerAsExcelDialog.DefaultExportTitle");
        }
        container.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(10)));

        // Label cells start a new row and span two columns, text fields take the rest of the row
        // and the layout combo four columns. Checkboxes skip two cells so they line up under the
        // fields, and the first one gets a gap of 10 above it.
        CC ccForm1 = UI.rightAlignConstraints().newline().span(2);
        CC ccForm2 = UI.rightAlignConstraints().newline().span(2);
        CC ccField = new CC().span().growX();
        CC ccField2 = new CC().span(4).growX();
        CC ccCheck1 = new CC().newline().skip(2).span().gapTop(String.valueOf(10));
        CC ccCheck2 = new CC().newline().skip(2).span();

        JTextField titleField = new JTextField();
        titleField.setText(settings.title);
        // Attached after the initial setText; from then on every edit rewrites settings.title.
        titleField.getDocument().addDocumentListener(new DescriptionFieldListener(this,titleField));
        JCheckBox thumbnailCheckbox = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeThumbnails"));
        // Each checkbox starts from its stored boolean, and its listener copies later changes into
        // settings, so settings matches the form at all times.
        settings.thumbnailColumn = options.getBoolean("includeThumbnails");
        thumbnailCheckbox.setSelected(settings.thumbnailColumn);
        thumbnailCheckbox.addItemListener(e -> settings.thumbnailColumn = thumbnailCheckbox.isSelected());
        JCheckBox showCountCheckbox = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeSubclips"));
        settings.showCount = options.getBoolean("includeSubclips");
        showCountCheckbox.setSelected(settings.showCount);
        showCountCheckbox.addItemListener(e -> settings.showCount = showCountCheckbox.isSelected());

        // The initial enabled state comes from the stored layout for the current selection size;
        // the combo listener below updates it when the layout changes.
        showCountCheckbox.setEnabled(exportAction.isShotlistLayout(options));
        JCheckBox includeEndMarkersCheckbox = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeEndMarkers"));
        settings.endColumn = options.getBoolean("includeEndMarkers");
        includeEndMarkersCheckbox.setSelected(settings.endColumn);
        includeEndMarkersCheckbox.addItemListener(e -> settings.endColumn = includeEndMarkersCheckbox.isSelected());
        includeEndMarkersCheckbox.setEnabled(exportAction.isShotlistLayout(options));
        JComboBox<ExportMode> layoutOptionsCombo = new JComboBox<>(ExportMode.values());
        layoutOptionsCombo.setRenderer(
            ListRenderers.labelRenderer(o ->
                    Resources.getString("ExportMarkerAsExcelDialog.Layout." + o)
            ));
        // Only SELECTED events are handled, because JComboBox also fires DESELECTED for the
        // previous item. The new mode is stored and the two shotlist-only checkboxes are toggled.
        layoutOptionsCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                settings.mode = (ExportMode) e.getItem();
                boolean shotlistSelected = e.getItem() == ExportMode.SHOTLIST;
                showCountCheckbox.setEnabled(shotlistSelected);
                includeEndMarkersCheckbox.setEnabled(shotlistSelected);
            }
        });
        // The listener is attached first, so a selection change made here updates settings.mode
        // and the checkbox states. ExportMode.valueOf throws IllegalArgumentException if the
        // stored string names no constant.
        if (exportAction.items.size() == 1) {
            layoutOptionsCombo.setSelectedItem(ExportMode.valueOf(options.getString("exportLayoutSingleSelection")));
        } else {
            layoutOptionsCombo.setSelectedItem(ExportMode.valueOf(options.getString("exportLayoutMultiSelection")));
        }

        JCheckBox descriptionCheckbox = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.IncludeDescription"));
        settings.descriptionColumn = options.getBoolean("includeDescription");
        descriptionCheckbox.setSelected(settings.descriptionColumn);
        descriptionCheckbox.addItemListener(e -> settings.descriptionColumn = descriptionCheckbox.isSelected());

        JCheckBox openAfterExportCheckbox = new JCheckBox(Resources.getString("ExportMarkerAsExcelDialog.Labels.OpenAfterExport"));
        exportAction.openAfterExport = options.getBoolean("openAfterExport");
        openAfterExportCheckbox.setSelected(exportAction.openAfterExport);
        openAfterExportCheckbox.addItemListener(e -> exportAction.openAfterExport = openAfterExportCheckbox.isSelected());

        container.add(UI.createFieldLabel(Resources.getString("ExportMarkerAsExcelDialog.Labels.Title")), ccForm1);
        container.add(titleField, ccField);
        container.add(UI.createFieldLabel(Resources.getString("ExportMarkerAsExcelDialog.Labels.Layout")), ccForm2);
        container.add(layoutOptionsCombo, ccField2);

        // Thumbnails are offered only if at least one item is a video or an image. The loop stops
        // at the first such item, and an item whose content type cannot be read is logged and
        // counted as non-visual.
        boolean noVisuals = true;
        for (RegularFile item: exportAction.items) {
            try {
                if (item.getContentType().isVideo() || item.getContentType().isImage()) {
                    noVisuals = false;
                    break;
                }

            } catch (IOException e1) {
                exportAction.logger.warn("Unable to retrieve content type {}", item);
            }
        }

        if ( ! noVisuals) {
            container.add(thumbnailCheckbox, ccCheck1);
        }
        // The remaining checkboxes are always added, even while disabled.
        container.add(showCountCheckbox, ccCheck2);
        container.add(includeEndMarkersCheckbox, ccCheck2);
        container.add(descriptionCheckbox, ccCheck2);
        container.add(openAfterExportCheckbox, ccCheck2);
    }

    protected ExportOptions getExportSettings() {
        return settings;
    }

    @Override
    protected void onOk() {
        // The mode is written under the key for the current selection size, so single and multi
        // selections keep separate remembered layouts.
        if (exportAction.items.size() == 1) {
            options.putString("exportLayoutSingleSelection", settings.mode.toString());
        } else {
            options.putString("exportLayoutMultiSelection", settings.mode.toString());
        }
        options.putBoolean("includeThumbnails", settings.thumbnailColumn);
        options.putBoolean("includeSubclips", settings.showCount);
        options.putBoolean("includeEndMarkers", settings.endColumn);
        options.putBoolean("includeDescription", settings.descriptionColumn);
        options.putBoolean("openAfterExport", exportAction.openAfterExport);
        // Values are stored before BaseDialog's own OK handling runs.
        super.onOk();
    }

    @Override
    protected Object getResult() {
        return getExportSettings();
    }
}
