/*
 * Focus listener that, when a field loses focus, writes new unsharp settings into the host session
 * from three check boxes and two float fields, then reads the stored value back and hands it, with
 * the same components, to the host's onUnsharpSettingsChanged.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.RationalPair;
import de.lanteno.swing.autocomplete.FloatTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;

class FilterSettingsFocusListener extends FocusAdapter {
    final DialogHost            owner;

    final JCheckBox             lumaEnabledBox;
    final JCheckBox             chromaEnabledBox;
    final FloatTextField        lumaStrengthTextField;
    final JCheckBox             temporalEnabledBox;
    final FloatTextField        chromaStrengthTextField;

    FilterSettingsFocusListener(DialogHost owner, JCheckBox lumaEnabledBox, JCheckBox chromaEnabledBox,
            FloatTextField lumaStrengthTextField, JCheckBox temporalEnabledBox, FloatTextField chromaStrengthTextField) {
        this.owner = owner;
        this.lumaEnabledBox = lumaEnabledBox;
        this.chromaEnabledBox = chromaEnabledBox;
        this.lumaStrengthTextField = lumaStrengthTextField;
        this.temporalEnabledBox = temporalEnabledBox;
        this.chromaStrengthTextField = chromaStrengthTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Arguments go to createUnsharpSettings as luma enabled, chroma enabled, luma strength,
        // temporal enabled, chroma strength, which differs from the constructor's order.
        owner.session.settings
                .unsharp()
                .set(owner.createUnsharpSettings(lumaEnabledBox.isSelected(), chromaEnabledBox.isSelected(),
                        lumaStrengthTextField.getValue(), temporalEnabledBox.isSelected(),
                        chromaStrengthTextField.getValue()));
        // Reading back after set lets the callback see the value as stored; the cast throws
        // ClassCastException unless it is a RationalPair.
        final RationalPair currentSettings = (RationalPair) owner.session.settings.unsharp().get();
        owner.onUnsharpSettingsChanged(lumaEnabledBox, chromaEnabledBox, temporalEnabledBox, lumaStrengthTextField,
                chromaStrengthTextField, currentSettings);
    }
}
