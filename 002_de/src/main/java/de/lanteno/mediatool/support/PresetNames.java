/*
 * Builds a file-name fragment from a transcoding preset's name: it passes the name through
 * LineSeparators with the "FCP " prefix and two suffixes from Resources, then reduces the rest to
 * letters, digits, '@' and single '-' separators.
 */
package de.lanteno.mediatool.support;

import de.lanteno.base.LineSeparators;
import de.lanteno.media.components.options.TranscodingPreset;
import de.lanteno.mediatool.Resources;

public class PresetNames {

    //--- public methods ---------------------------------------------------------------------------------------------

    public static String toFileName(TranscodingPreset preset) {

        String name = preset.getName();
        if(name == null) {
            // A preset without a name yields an empty fragment instead of failing.
            return "";
        }

        name = LineSeparators.removeStart(name, "FCP ");
        name = LineSeparators.removeEnd(name, Resources.getString("TranscodingPreset.BestQualitySuffix"));
        name = LineSeparators.removeEnd(name, Resources.getString("TranscodingPreset.FastEncodingSuffix"));
        // remove dots/periods:
        name = name.replaceAll("\\.", "");
        // replace all characters not in the 'allowed-list' by a '-':
        name = name.replaceAll("[^0-9a-zA-Z@]", "-");
        // replace multiple consecutive '-' by one '-':
        name = name.replaceAll("-+", "-");
        // Example after the prefix and suffix steps: "H.264 (Web)" loses its dot and becomes "H264
        // (Web)", not "H-264". Space and brackets then turn into "H264--Web-", and collapsing
        // gives "H264-Web-". The collapse step leaves at most one trailing '-' for this call.
        name = LineSeparators.removeEnd(name, "-");

        return name;
    }
}
