/*
 * Maps ExportSettings to four keys in a DataStore. createSettings reads the keys into a copy of
 * the defaults, and saveSettings writes them back. The constructor seeds defaults first: the frame
 * rate as a stored float only when its key is missing, the interlaced flag, video format and
 * subclip flag through the store's transient setters.
 */
package de.lanteno.mediatool.ale;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.ale.ExportSettings;
import de.lanteno.media.components.ale.VideoFormat;

/**
 * @see de.lanteno.media.components.ale.ExportSettings
 */
public class AleSettings {

    /**
     * Namespace that AleDialogModel uses to get the store it passes in here.
     */
    public static final String DIALOG_NAME = "exportAsALEDialog";

    private static final String PROJECT_FRAME_RATE = "projectFrameRate";
    private static final String PROJECT_FRAME_RATE_INTERLACED = "projectFrameRateInterlaced";
    private static final String VIDEO_FORMAT = "videoFormat";
    private static final String ALE_FOR_SUBCLIPS = "aleForSubclips";

    private final DataStore store;

    public AleSettings(DataStore store) {
        this.store = store;
        initDefaults();
    }

    public ExportSettings createSettings() {
        // Starting from the defaults leaves any field not read below at its default value.
        ExportSettings settings = ExportSettings.defaults();
        settings.setFrameRate(FrameRate.ofFloat(store.getFloat(PROJECT_FRAME_RATE)));
        // The interlaced flag is kept under its own key and travels as the settings' markers
        // value.
        settings.setMarkers(store.getBoolean(PROJECT_FRAME_RATE_INTERLACED));
        // The video format is stored by enum name. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        settings.setVideoFormat(VideoFormat.valueOf(store.getString(VIDEO_FORMAT)));
        settings.setSubclips(store.getBoolean(ALE_FOR_SUBCLIPS));
        return settings;
    }

    public void saveSettings(ExportSettings settings) {
        // The rate is stored as a float, and createSettings rebuilds it through FrameRate.ofFloat.
        store.putFloat(PROJECT_FRAME_RATE, settings.getFrameRate().floatValue());
        store.putBoolean(PROJECT_FRAME_RATE_INTERLACED, settings.getMarkers());
        store.putString(VIDEO_FORMAT, settings.getVideoFormat().name());
        store.putBoolean(ALE_FOR_SUBCLIPS, settings.getSubclips());
    }

    private void initDefaults() {
        ExportSettings settings = ExportSettings.defaults();
        // The store keeps no transient floats, so the default is written only while the key is unset.
        if (!store.contains(PROJECT_FRAME_RATE)) {
            store.putFloat(PROJECT_FRAME_RATE, settings.getFrameRate().floatValue());
        }
        store.putTransientBoolean(PROJECT_FRAME_RATE_INTERLACED, settings.getMarkers());
        store.putTransientString(VIDEO_FORMAT, settings.getVideoFormat().name());
        store.putTransientBoolean(ALE_FOR_SUBCLIPS, settings.getSubclips());
    }

}
