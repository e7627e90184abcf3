package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.FrameRate;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class SourceFieldListener implements FocusListener {

    final VideoSettingsDialog owner;

    SourceFieldListener(VideoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // If the text does not parse, the preset keeps its old rate and only enablement is
        // rebound. The dialog is refreshed from the field in either case.
        try {
            FrameRate frameRate = FrameRate.parse2(owner.customFrameRateSpinner.getText());
            owner.owner.preset.getFrameRateControl().setFrameRate(frameRate);
        } catch (Exception ex) {
            owner.bindEnablement();
        }
        TranscodingDialog.updateFromField(owner.owner, owner.customFrameRateSpinner);
    }
}
