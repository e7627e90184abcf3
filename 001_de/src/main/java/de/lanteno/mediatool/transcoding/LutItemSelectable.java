package de.lanteno.mediatool.transcoding;

import de.lanteno.base.Holder;
import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.LutItem;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.transcode.PresetAttribute;
import de.lanteno.mediatool.lut.LutOptionAction;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 * A LUT menu entry of the video settings dialog: choosing it stores its option in the preset's LUT
 * attribute and shows it on the category's button, which the holder supplies once it is built.
 */
class LutItemSelectable extends LutOptionAction {
    private final VideoSettingsDialog owner;
    private final PresetAttribute<LutOption> selectedLut;
    private final Holder<JButton> button;

    LutItemSelectable(VideoSettingsDialog owner, LutCategory category, LutItem item, LutOption option,
            PresetAttribute<LutOption> selectedLut, Holder<JButton> button) {
        super(category, item, option);
        this.owner = owner;
        this.selectedLut = selectedLut;
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        selectedLut.setValue(getOption());
        owner.updateLutButton(button.get(), getLutType(), getOption());
        owner.refreshSettings(this);
    }
}
