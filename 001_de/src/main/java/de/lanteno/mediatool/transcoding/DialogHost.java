package de.lanteno.mediatool.transcoding;

import de.lanteno.media.components.transcode.PresetAttribute;
import de.lanteno.media.components.transcode.RationalPair;
import de.lanteno.swing.autocomplete.FloatTextField;

import javax.swing.JCheckBox;

/**
 * The filter settings dialog that the sharpening preset dialog and the focus and document
 * handlers of its fields report to. It holds the session whose unsharp setting the fields edit.
 */
abstract class DialogHost {

    final Session session = new Session();

    /** Writes the edited values into the session. */
    abstract void applyChanges();

    /** Shows the session's current values again. */
    abstract void refresh();

    /** Checks the edited values and shows what is wrong. */
    abstract void validateInput();

    /** The unsharp setting made from the five unsharp widgets. */
    abstract RationalPair createUnsharpSettings(boolean lumaEnabled, boolean chromaEnabled, Float lumaStrength,
            boolean temporalEnabled, Float chromaStrength);

    /** Brings the unsharp widgets in line with the stored setting. */
    abstract void onUnsharpSettingsChanged(JCheckBox lumaEnabledBox, JCheckBox chromaEnabledBox, JCheckBox temporalEnabledBox,
            FloatTextField lumaStrengthTextField, FloatTextField chromaStrengthTextField, RationalPair settings);

    /** The settings one run of the dialog edits. */
    static final class Session {
        final FilterSettings settings = new FilterSettings();
    }

    static final class FilterSettings {
        private final PresetAttribute<Object> unsharp = new PresetAttribute<>();

        PresetAttribute<Object> unsharp() {
            return unsharp;
        }
    }
}
