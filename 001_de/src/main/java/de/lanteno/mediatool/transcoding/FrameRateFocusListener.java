package de.lanteno.mediatool.transcoding;

import de.lanteno.media.av.FrameRate;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class FrameRateFocusListener implements FocusListener {

    final VideoSettingsDialog owner;

    FrameRateFocusListener(VideoSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // If the text does not parse, the seed rate is applied again. The dialog is refreshed from
        // the field in either case.
        try {
            FrameRate frameRate = FrameRate.parse2(owner.frameRateField.getText());
            owner.encoding.frameRateOption().setCustomFrameRate(frameRate);
        } catch (Exception ex) {
            owner.applyCustomFrameRate();
        }
        owner.refreshSettings(owner.frameRateField);
    }
}
