/*
 * Button dialog for picking one FilterPreset from a combo box; a localized description of the
 * current choice is shown beneath it and kept current by an item listener, and resultValue returns
 * the selected preset.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.autocomplete.TextComponents;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
class DenoisePresetDialog extends ButtonDialog {

    private JTextComponent descriptionLabel;

    /**
     * Filled from FilterPreset.values(), so it offers every constant of that enum.
     */
    JComboBox presetCombo = new JComboBox<>(new SelectableListModel(FilterPreset.values()));

    final DialogHost owner;

    DenoisePresetDialog(DialogHost o, Window owner, String title, ButtonType... buttonTypes) {
        super(owner, title, buttonTypes);
        this.owner = o;
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(7)));

        CC targetLabelCC = UI.rightAlignConstraints().span(2);
        CC targetFieldCC = new CC().span(4).growX();
        // Starts a new row and skips the two cells taken by the right-aligned label, so the
        // description lines up under the combo.
        CC descriptionCC = new CC().newline().skip(2).span().growX();

        ComboBoxSupport.setDefaultPlaceholder(presetCombo);
        // Shows each preset by its resource text under "ATADenoisePreset." followed by the preset,
        // and a null item as an empty string.
        ComboBoxSupport.setLabelFunction(presetCombo, p -> p != null ? Resources.getString("ATADenoisePreset." + p) : "");

        content.add(UI.createFieldLabel(Resources.getString("SelectATADenoisePresetDialog.Labels.Select")), targetLabelCC);
        content.add(presetCombo, targetFieldCC);

        descriptionLabel = TextComponents.newSizedTextArea("", 0, 2);
        descriptionLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        presetCombo.addItemListener(ev -> {
            // Only SELECTED events update the text; a selection change also fires a DESELECTED
            // event for the old item, which is ignored.
            if (ev.getStateChange() == ItemEvent.SELECTED) {
                updateDescription();
            }
        });
        content.add(descriptionLabel, descriptionCC);
        // Fills the description once for whatever is selected when the dialog is built.
        updateDescription();
    }

    protected FilterPreset selectedPreset() {
        return (FilterPreset) presetCombo.getSelectedItem();
    }

    private void updateDescription() {
        FilterPreset value = (FilterPreset) presetCombo.getSelectedItem();
        // With nothing selected the text is left as it was, which is empty at first.
        if (value != null) {
            descriptionLabel.setText(Resources.getString("ATADenoisePreset." + value.name() + ".description"));
        }
    }

    @Override
    protected Object resultValue() {
        return selectedPreset();
    }
}
