/*
 * Lists the three ways a delivery can treat its files, each with a display label; fromLabel finds
 * a mode by its label, ignoring case.
 */
package de.lanteno.mediatool.delivery;

import java.util.Arrays;

public enum DeliveryMode {
    ORIGINAL("Original"),
    TRANSCODE("Transcode"),
    SUBCLIPS("Subclips");

    private final String label;

    private DeliveryMode(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null when no label matches, and also for a null label, since equalsIgnoreCase(null)
     * is false.
     */
    public static DeliveryMode fromLabel(String label) {
        return Arrays.stream(DeliveryMode.values())
                .filter(value -> value.getLabel().equalsIgnoreCase(label))
                .findFirst()
                .orElse(null);
    }
}
