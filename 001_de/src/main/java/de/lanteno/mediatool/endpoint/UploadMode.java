/*
 * Lists the delivery modes with their display labels. fromLabel matches a label ignoring case and
 * returns null when nothing matches, including for a null label, since equalsIgnoreCase(null) is
 * false.
 */
package de.lanteno.mediatool.endpoint;

import java.util.Arrays;

public enum UploadMode {

    ORIGINAL("Original"),
    TRANSCODE("Transcode"),
    SUBCLIPS("Subclips")
    ;

    UploadMode(String label) {
        this.label = label;
    }

    private final String label;

    public String getLabel() {
        return label;
    }

    public static UploadMode fromLabel(String label) {
        return Arrays.stream(UploadMode.values()).filter(v -> v.getLabel().equalsIgnoreCase(label)).findFirst().orElse(null);
    }
}
