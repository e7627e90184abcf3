/*
 * Static helpers that read and write the last used still format and quality in a DataStore under
 * stillExport keys, and pick the export size for a rotation policy. Loading touches only format
 * and quality, so resolution, scaling and rotation keep the settings' defaults.
 */
package de.lanteno.mediatool.export;

import de.lanteno.datastore.DataStore;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.ImageSize;
import de.lanteno.media.av.OrientationMode;

public class StillExportSettingsStore {

    public static StillFrameExportSettings loadStillExportSettings(DataStore store) {
        return loadStillExportSettings(new StillFrameExportSettings(),store);
    }

    public static StillFrameExportSettings loadStillExportSettings(StillFrameExportSettings settings, DataStore store) {
        String formatName = store.getString("stillExport.lastUsedFormat");
        if (formatName != null) {
            settings.setFormat(ContainerFormat.fromName(formatName));
        }
        // Only a positive stored quality is applied; otherwise the settings keep their current
        // quality.
        float quality = store.getFloat("stillExport.lastUsedQuality");
        if (quality > 0) {
            settings.setQuality(quality);
        }
        return settings;
    }

    public static void saveStillExportSettings(StillFrameExportSettings settings, DataStore store) {
        // Each value is written only when set, so an earlier stored value survives an unset one;
        // quality is stored as a string.
        if (settings.getQuality() != StillFrameExportSettings.UNSET_QUALITY) {
            store.putString("stillExport.lastUsedQuality", String.valueOf(settings.getQuality()));
        }
        if (settings.getFormat() != null) {
            store.putString("stillExport.lastUsedFormat", settings.getFormat().getName());
        }
    }

    /**
     * AUTOMATIC with consistent axes ignores the chosen size and returns the selection's
     * resolveKeepOrientation bounds. ROTATE_90 and ROTATE_270 swap the chosen size, 1920x1080
     * becoming 1080x1920. Every other case returns the chosen size unchanged.
     */
    public static ImageSize resolveExportSize(ResolutionSelection sizes, ImageSize chosenWidthAndHeight, OrientationMode rotationPolicy) {
        if (OrientationMode.AUTOMATIC.equals(rotationPolicy) && sizes.isAxisConsistent()) {
            return sizes.resolveKeepOrientation();
        } else if (OrientationMode.ROTATE_90.equals(rotationPolicy) || OrientationMode.ROTATE_270.equals(rotationPolicy)) {
            return ImageSize.of(chosenWidthAndHeight.getHeight(), chosenWidthAndHeight.getWidth());
        } else {
            return chosenWidthAndHeight;
        }
    }

}
