/*
 * Access and availability flags combined by StatusIconBuilder to choose a status overlay.
 */
package de.lanteno.swing.f;

public enum AccessFlag {
    READABLE, WRITEABLE, DRILLDOWN, UNAVAILABLE, BUSY
}
