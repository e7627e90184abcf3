/*
 * Asks for the name under which the owner's edited preset is stored as a new active preset. Layout
 * proposes a free name and attaches a PresetNameListener that keeps presetName and the OK button
 * in step with the text field. onOk writes the name into the preset, saves it and refreshes the
 * owner.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.base.LineSeparators;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class SavePresetDialog extends BaseDialog<Void> {
    
    final TranscodingDialog owner;
    /**
     * Holds the proposed name until the listener accepts a different free name; onOk uses it as it
     * stands.
     */
    String presetName;
    
    SavePresetDialog(TranscodingDialog owner, Window parent, String title, DialogOption... options) {
        super(parent, title, options);
        this.owner = owner;
    }
    
    @Override
    protected void layoutContent(Container contentPane) {
        contentPane.setLayout(
                new MigLayout(
                LayoutConstants.layoutConstants(),
                LayoutConstants.createRowConstraints(8)));

        contentPane
            .add(UI.createFieldLabel(Resources.getString("TranscodingDialog.SavePresetDialog.Labels.PresetName")),
                 UI.rightAlignConstraints().span(2));

        // proposes a name derived from the original preset that no stored preset uses yet
        presetName = LineSeparators.uniqueName(owner.originalPreset.getName(), name -> owner.presetStore.find(name) == null);

        JTextField presetNameField = new JTextField(presetName);
        // Selected so that typing replaces the proposal. The listener is attached after the text
        // is set, so the initial text triggers no check.
        presetNameField.selectAll();
        presetNameField.getDocument().addDocumentListener(new PresetNameListener(this, presetNameField));

        contentPane.add(presetNameField, new CC().span().growX());
    }

    @Override
    protected void onOk() {
        owner.preset.setName(presetName);
        owner.preset.setActive(true);
        // Saved with false as the second flag, where ApplyAction passes the owner's
        // sourcesChanged.
        owner.presetStore.save(owner.preset, false);
        owner.resetPreset();
        owner.refreshPresetList();
        super.onOk();
    }
}
