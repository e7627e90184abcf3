/*
 * Button dialog that lets the user pick one FilterPreset2 constant from a combo box and shows a
 * localized description under it. The description follows the selection through an item listener
 * and through one call made when the content is built; resultValue returns the chosen constant
 * cast from the raw selection.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.ThemeConstants;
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

@SuppressWarnings("rawtypes")
class SharpeningPresetDialog extends ButtonDialog {
    /**
     * Offers every FilterPreset2 constant, and the selected one becomes the dialog's value.
     */
    JComboBox                   presetBox = new JComboBox<>(new SelectableListModel<>(FilterPreset2.values()));
    /**
     * Assigned only in buildContent, and updateDescription relies on it being set.
     */
    private JTextComponent      description;

    final DialogHost            owner;

    /**
     * owner2 is the parent window; buttonTypes are passed unchanged to ButtonDialog.
     */
    SharpeningPresetDialog(DialogHost owner, final Window owner2, String title, ButtonType... buttonTypes) {
        super(owner2, title, buttonTypes);
        this.owner = owner;
    }

    @Override
    protected void buildContent(Container container) {
        container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(7)));

        CC fieldLabelConstraints = UI.rightAlignConstraints().span(2);
        CC verticalAlignedConstraints = new CC().span(4).growX();
        CC multilineConstraints = new CC().newline().skip(2).span().growX();

        ComboBoxSupport.setDefaultPlaceholder(presetBox);

        // The label key is "SharpeningPreset." plus the constant's string form, and a null item
        // shows as empty text.
        ComboBoxSupport.setLabelFunction(presetBox,
                presetName -> presetName != null ? Resources.getString("SharpeningPreset." + presetName) : "");
        container.add(UI.createFieldLabel(Resources.getString("SelectUnsharpPresetDialog.Labels.Select")),
                fieldLabelConstraints);
        container.add(presetBox, verticalAlignedConstraints);

        description = TextComponents.newSizedTextArea("", 0, 2);
        description.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        // Only SELECTED events update, skipping the paired DESELECTED event.
        presetBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateDescription();
            }
        });
        container.add(description, multilineConstraints);
        // Fills the description for whatever is selected when the content is first built, since no
        // item event has fired yet.
        updateDescription();
    }

    protected FilterPreset2 getSelectedPreset() {
        return (FilterPreset2) presetBox.getSelectedItem();
    }

    /**
     * A null selection leaves the previous text in place; otherwise the key is "SharpeningPreset."
     * plus name() plus ".description".
     */
    private void updateDescription() {
        FilterPreset2 selectedItem = (FilterPreset2) presetBox.getSelectedItem();
        if (selectedItem != null) {
            description.setText(Resources.getString("SharpeningPreset." + selectedItem.name() + ".description"));
        }
    }

    @Override
    protected Object resultValue() {
        return getSelectedPreset();
    }

}
