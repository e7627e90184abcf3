/*
 * Reads and writes the last used still export format and quality in a DataStore, leaving the other
 * settings fields untouched.
 */
package de.lanteno.mediatool.stills;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.codec.ContainerFormat;

public class StillFrameExportSettingsIo {
    public static StillFrameExportSettings loadSettings(DataStore dataStore) {
        return loadSettings(new StillFrameExportSettings(), dataStore);
    }

    public static StillFrameExportSettings loadSettings(
        StillFrameExportSettings settings, DataStore dataStore) {

        // A missing name keeps the settings' current format.
        String formatName = dataStore.getString("stillExport.lastUsedFormat");
        if(formatName != null) {
            settings.setFormat(ContainerFormat.forName(formatName));
        }

        float quality = dataStore.getFloat("stillExport.lastUsedQuality");
        // Only positive values count, so zero or below leaves NO_QUALITY in place when nothing was
        // stored.
        if(quality > 0) {
            settings.setQuality(quality);
        }

        return settings;
    }

    public static void saveSettings(StillFrameExportSettings settings, DataStore dataStore) {
        // Unset quality and a null format are skipped, so the values stored earlier remain.
        if(settings.getQuality() != StillFrameExportSettings.NO_QUALITY) {
            dataStore.putString("stillExport.lastUsedQuality", String.valueOf(settings.getQuality()));
        }

        if(settings.getFormat() != null) {
            dataStore.putString("stillExport.lastUsedFormat", settings.getFormat().getName());
        }
    }
}
