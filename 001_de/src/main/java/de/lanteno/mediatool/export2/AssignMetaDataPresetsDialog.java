/*
 * Dialog that lets the user pick one metadata preset from a combo box and returns the choice as
 * the dialog result. The combo's items and selection are bound to the presets list and
 * selected-preset property of the injected model, so choosing an entry updates the model at once.
 * The OK button text comes from an assign resource. When the result is read, resultValue asks the
 * model to build a MarkerTimeRange from the current selection, and that step also stores the
 * selection as the last used preset.
 */
package de.lanteno.mediatool.export2;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

public class AssignMetaDataPresetsDialog extends ButtonDialog {

    private final MetaDataPresetsModel controller;

    @Inject
    public AssignMetaDataPresetsDialog(Window window, MetaDataPresetsModel controller) {
        super(window, Resources.getString("AssignMetaDataPresetsDialog.Title"), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
        this.controller = controller;
        setName("assignMetaDataPresets");
        setOkText(Resources.getString("AssignMetaDataPresetsDialog.Actions.Assign"));

        // The minimum width spans eight layout columns with padding, and the minimum height is
        // zero, so the layout decides the height.
        setMinimumSize(new Dimension(LayoutConstants.spanWidthWithPadding(8), 0));
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout(
                LayoutConstants.createLayout(),
                LayoutConstants.createRowsSpec(8)));

        JComboBox<MetaDataPreset> combo = new JComboBox<>(new SelectableListModel<>());
        Bindings2.comboItemsBinding(combo, controller.getPresets());
        Bindings2.comboSelectionBinding(combo, controller.selectedPresetProperty());
        ComboBoxSupport.setPlaceholder(combo, Resources.getString("AssignMetaDataPresetsDialog.Labels.Preset.Placeholder"));
        // Each entry is shown by its preset name, and a null entry maps to null text.
        ComboBoxSupport.setLabelFunction(combo, preset -> preset != null ? preset.getName() : null);

        FormBuilder.create()
                .into(content).withTitles(true).withStyle(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS).withTexts(Resources.getFactory())
                .addRow("AssignMetaDataPresetsDialog.Labels.Preset", combo)
                .build();
    }

    @Override
    public DialogResult getResult() {
        return super.getResult();
    }

    /**
     * Returns the model's MarkerTimeRange for the current selection. Each call also writes the
     * selection into settings as the last used preset, so it is not a read-only query.
     */
    protected MarkerTimeRange getSelectedPreset() {
        return controller.createSelection();
    }

    @Override
    protected Object resultValue() {
        return getSelectedPreset();
    }

}
