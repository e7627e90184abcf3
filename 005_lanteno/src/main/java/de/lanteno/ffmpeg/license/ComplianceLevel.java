/*
 * Two compliance levels, each with a lowercase label.
 */
package de.lanteno.ffmpeg.license;

import com.google.common.base.Enums;

import jakarta.annotation.Nonnull;

public enum ComplianceLevel {
    STRICT("strict"),
    WARN("warn");

    private final String label;

    ComplianceLevel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matches the upper-cased input against constant names, so "warn" gives WARN; unrecognised
     * text falls back to STRICT, and null throws NullPointerException.
     */
    public static ComplianceLevel fromString(@Nonnull String s) {
        return Enums.getIfPresent(ComplianceLevel.class, s.toUpperCase()).or(STRICT);
    }
}
