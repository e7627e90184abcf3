package de.lanteno.swing.icon;

/**
 * Access states shown as a status overlay on a {@link LocationIcon}.
 */
public enum AccessFlag {
    /**
     * Combined freely. LocationIcon checks UNAVAILABLE first, then read and write access.
     */
    READABLE, WRITEABLE, DRILLDOWN, UNAVAILABLE
}
