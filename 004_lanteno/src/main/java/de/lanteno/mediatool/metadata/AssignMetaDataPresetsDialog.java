/*
 * Dialog that lets the user pick one metadata preset and returns it as the dialog result. The
 * combo box is bound to the injected model's preset list and selected-preset property, so the
 * model, not the combo, holds the choice. On close, getResult hands back whatever the model
 * reports as selected, which is null when nothing was chosen.
 */
package de.lanteno.mediatool.metadata;

import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.dialog.DialogResult;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.FormLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.inject.Inject;
import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

public class AssignMetaDataPresetsDialog extends ButtonDialog
{

    private final AssignModel assignModel;

    @Inject
    public AssignMetaDataPresetsDialog(Window owner,
            AssignModel assignModel)
    {
        super(owner, Resources.getText("AssignMetaDataPresetsDialog.Title"), ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON);

        this.assignModel = assignModel;

        setName("assignMetaDataPresets");
        setOkButtonText(Resources.getText("AssignMetaDataPresetsDialog.Actions.Assign"));

        // The minimum width is eight layout columns, and the minimum height of 0 sets no lower
        // bound on height.
        setMinimumSize(new Dimension(LayoutConstants.columnsWidth(8), 0));
    }

    @Override
    protected void createContent(Container window)
    {
        window.setLayout(new MigLayout(LayoutConstants.defaultLayoutConstraints(),
                LayoutConstants.columnConstraints(8)));

        // The combo starts with an empty model; the bindings below fill its items from
        // assignModel.presets() and tie its selection to the model's selected-preset property.
        JComboBox<MetaDataPreset> presetComboBox = new JComboBox<>(new SelectableListModel<MetaDataPreset>());
        Bindings2.bindComboItems(presetComboBox, assignModel.presets());
        Bindings2.bindComboSelection(presetComboBox, assignModel.selectedPresetProperty());
        ComboBoxSupport.setPlaceholder(presetComboBox, Resources.getText("AssignMetaDataPresetsDialog.Labels.Preset.Placeholder"));
        // The null check covers the empty selection, where the combo shows the placeholder text
        // instead of a label.
        ComboBoxSupport.setLabelFunction(presetComboBox, metaDataPreset -> {
            return metaDataPreset == null ? null : metaDataPreset.getLabel();
        });

        FormBuilder.create()
                .panel(window)
                .dialogInsets(true)
                .layout(FormLayout.REGULAR_2_COLUMN_LAYOUT_WITH_MEDIUM_LABELS)
                .resources(Resources.getBundle())
                .field("AssignMetaDataPresetsDialog.Labels.Preset", presetComboBox)
                .build();
    }

    /**
     * Only delegates to the superclass, so showing behaves exactly like ButtonDialog.
     */
    @Override
    public DialogResult showDialog()
    {
        return super.showDialog();
    }

    /**
     * Reads from the model rather than the combo, so it reflects the bound selection property.
     */
    protected DescriptiveMetaData getSelectedPreset()
    {
        return assignModel.getSelectedPreset();
    }

    /**
     * This is the value the dialog reports as its result: the selected preset, or null.
     */
    @Override
    protected Object getResult()
    {
        return getSelectedPreset();
    }

}
