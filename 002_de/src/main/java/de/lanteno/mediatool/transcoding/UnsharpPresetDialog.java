/*
 * Lets the user pick one SharpenPreset from a combo box and shows that preset's localized
 * description beneath it. layoutContent builds the rows and wires the combo's selection listener
 * to defaultFlags, which rewrites the description text. getResult hands the selected preset back
 * to BaseDialog as the dialog's result.
 */
package de.lanteno.mediatool.transcoding;

import static de.lanteno.mediatool.Resources.getString;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.text.TextComponents;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class UnsharpPresetDialog extends BaseDialog {

    private JTextComponent descriptionLabel;

    /**
     * Lists every SharpenPreset constant in declaration order; getSelectedPreset and defaultFlags
     * cast the selected item back to SharpenPreset.
     */
    JComboBox presetBox = new JComboBox(new SingleSelectionListModel(SharpenPreset.values()));
    final VideoFilterPanel filterPanel;

    UnsharpPresetDialog(VideoFilterPanel filterPanel, Window owner, String title, DialogOption... options) {
        super(owner, title, options);
        this.filterPanel = filterPanel;
    }

    @Override
    protected void layoutContent(Container contentArea) {
        contentArea.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(7)));

        // The label takes two right-aligned columns and the combo the next four; the description
        // starts a new row two columns in and spans the rest, so it sits under the combo.
        CC firstColumnReference = UI.rightAlignConstraints().span(2);

        CC secondColumnReference = new CC().span(4).growX();
        CC sourceLabelCommentConstraints = new CC().newline().skip(2).span().growX();

        // A null entry renders as an empty string instead of looking up a key that ends in null.
        presetBox
                .setRenderer(ListRenderers.create(value -> value != null ? getString("SharpeningPreset." + value) : ""));
        contentArea.add(UI.createFieldLabel(getString("SelectUnsharpPresetDialog.Labels.Select")), firstColumnReference);

        contentArea.add(presetBox, secondColumnReference);

        // Created before the item listener is added and before defaultFlags runs, since both write
        // into it.
        descriptionLabel = TextComponents.createTextArea("", 0, 2);
        descriptionLabel.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        presetBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                defaultFlags();
            }
        });
        contentArea.add(descriptionLabel, sourceLabelCommentConstraints);

        // Fills the description for the initially selected preset, because the listener only fires
        // on later selection changes.
        defaultFlags();
    }

    protected SharpenPreset getSelectedPreset() {
        return (SharpenPreset) presetBox.getSelectedItem();
    }

    // shows the description of the selected preset
    private void defaultFlags() {
        SharpenPreset value = (SharpenPreset) presetBox.getSelectedItem();
        // With nothing selected, the previous text is left as it is.
        if (value != null) {
            descriptionLabel.setText(Resources.getString("SharpeningPreset." + value.name() + ".description"));
        }
    }

    @Override
    protected Object getResult() {
        return getSelectedPreset();
    }


}
