/*
 * License kinds an ffmpeg build can have, each with a lowercase label.
 */
package de.lanteno.ffmpeg.license;

import com.google.common.base.Enums;

import jakarta.annotation.Nonnull;

public enum LicenseType {
    GPL("gpl"),
    LGPL("lgpl"),
    NONFREE("nonfree"),
    UNKNOWN("unknown");

    private final String label;

    LicenseType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Case-insensitive name lookup: "lgpl" gives LGPL, any unmatched text gives UNKNOWN, and null
     * throws NullPointerException.
     */
    public static LicenseType fromString(@Nonnull String s) {
        return Enums.getIfPresent(LicenseType.class, s.toUpperCase()).or(UNKNOWN);
    }
}
