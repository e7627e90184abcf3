/*
 * Flags combined in a set that FileIconBuilder reduces to a status badge.
 */
package de.lanteno.swing.icon;

public enum FileState {
    READABLE,
    WRITEABLE,
    DRILLDOWN,
    UNAVAILABLE,
    BUSY
}
