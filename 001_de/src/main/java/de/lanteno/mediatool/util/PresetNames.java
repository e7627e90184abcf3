/*
 * Turns a transcoding preset's name into a compact hyphenated label, and returns an empty string
 * when the preset has no name.
 */
package de.lanteno.mediatool.util;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.transcode.Preset;
import de.lanteno.mediatool.Resources;

public class PresetNames {

    public static String presetLabel(Preset preset) {
        String label = preset.getName();
        if (label == null) {
            return "";
        }
        label = LineSeparators.removePrefix(label, "FCP ");
        label = LineSeparators.removeSuffix(label, Resources.getText("TranscodingPreset.BestQualitySuffix"));
        label = LineSeparators.removeSuffix(label, Resources.getText("TranscodingPreset.FastEncodingSuffix"));
        // Dots are removed before other characters become hyphens, then runs of hyphens collapse
        // and a trailing hyphen goes. If no suffix matches, FCP H.264 1080p becomes H264-1080p.
        label = label.replaceAll("\\.", "");
        label = label.replaceAll("[^0-9a-zA-Z@]", "-");
        label = label.replaceAll("-+", "-");
        label = LineSeparators.removeSuffix(label, "-");
        return label;
    }
}
