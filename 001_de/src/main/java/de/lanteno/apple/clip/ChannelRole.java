/*
 * Speaker positions, each with a short label that fromLabel uses for lookup.
 */
package de.lanteno.apple.clip;

public enum ChannelRole {
    LEFT("L"),
    RIGHT("R"),
    CENTER("C"),
    LOW_FREQUENCY_EFFECTS("LFE"),
    LEFT_SURROUND("Ls"),
    RIGHT_SURROUND("Rs"),
    OTHERS("X");

    private String label;

    ChannelRole(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    // Unknown labels map to OTHERS
    public static ChannelRole fromLabel(final String label) {
        // Linear, case-sensitive match; null, an unknown label and X all give OTHERS.
        for (final ChannelRole role : values()) {
            if (role.getLabel().equals(label)) {
                return role;
            }
        }
        return OTHERS;
    }
}
