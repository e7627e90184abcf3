/*
 * Holds the dialog's three observable choices (frame rate preset, video format, subclip flag) and
 * converts them to and from ExportSettings. apply copies stored settings into the properties.
 * toSettings builds a new ExportSettings from their current values.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.ale.VideoFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class AleDialogState {

    private SimpleObjectProperty<FrameRatePreset> frameRate = new SimpleObjectProperty<>();
    private SimpleObjectProperty<VideoFormat> format = new SimpleObjectProperty<>();
    private BooleanProperty aleForSubclips = new SimpleBooleanProperty();

    AleDialogState() {
    }

    public SimpleObjectProperty<FrameRatePreset> getFrameRate() {
        return frameRate;
    }

    public SimpleObjectProperty<VideoFormat> getFormat() {
        return format;
    }

    public BooleanProperty getAleForSubclips() {
        return aleForSubclips;
    }

    public void apply(ExportSettings storedSettings) {
        // The stored rate and its markers flag, read as the interlaced flag, select a preset. A
        // pair that matches no preset gives CUSTOM.
        FrameRatePreset rate =
                FrameRatePreset.fromRate(storedSettings.getFrameRate(), storedSettings.getMarkers());
        frameRate.set(rate);
        format.set(storedSettings.getVideoFormat());
        aleForSubclips.set(storedSettings.getSubclips());
    }

    /**
     * frameRate must hold a preset, or get() returns null and the call throws
     * NullPointerException. For CUSTOM the rate passed on is null.
     */
    public ExportSettings toSettings() {
        return new ExportSettings(
                frameRate.get().getRate(),
                frameRate.get().isInterlaced(),
                format.get(),
                aleForSubclips.get()
        );
    }
}
