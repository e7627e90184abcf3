/*
 * Turns a transcoding preset's name into a file-name-safe string, or an empty string when the
 * preset has no name.
 */
package de.lanteno.mediatool.util;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mediatool.Resources;

public class PresetFileNames {

    /**
     * Example: "FCP H.264 1080p" loses its prefix, then its dots, giving "H264 1080p". Every
     * character other than a letter, digit or @ becomes a dash, giving "H264-1080p". Runs of
     * dashes then collapse, and a trailing dash is stripped.
     */
    public static String getPresetFileName(Preset filter) {
        String preset = filter.getName();
        if (preset == null) return "";
        String fileName = LineSeparators.stripPrefix(preset, "FCP ");
        fileName = LineSeparators.stripSuffix(fileName, Resources.getString("TranscodingPreset.BestQualitySuffix"));
        fileName = LineSeparators.stripSuffix(fileName, Resources.getString("TranscodingPreset.FastEncodingSuffix"));
        fileName = fileName.replaceAll("\\.", "");
        fileName = fileName.replaceAll("[^0-9a-zA-Z@]", "-");
        fileName = fileName.replaceAll("-+", "-");
        fileName = LineSeparators.stripSuffix(fileName, "-");
        return fileName;
    }

}
